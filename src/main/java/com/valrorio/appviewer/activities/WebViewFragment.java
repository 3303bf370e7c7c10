package com.valrorio.appviewer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.Strings;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseMainActivityFragment {
    /**
     * Argument keys written by newInstance and read back in onCreateView and onResume.
     */
    private static final String PAGE_URL = "PAGE_URL";
    private static final String REQUIRES_TOKEN = "REQUIRES_TOKEN";

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Same as the two-argument factory, with no Authorization header sent.
     */
    public static WebViewFragment newInstance(@NonNull String pageUrl) {
        return newInstance(pageUrl, false);
    }

    public static WebViewFragment newInstance(@NonNull String pageUrl, boolean requiresToken) {
        WebViewFragment fragment = new WebViewFragment();

        // A fragment built with the plain constructor has no argument bundle, so one is created
        // and attached before the values are stored.
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }

        arguments.putString(PAGE_URL, pageUrl);
        arguments.putBoolean(REQUIRES_TOKEN, requiresToken);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = (WebView) rootView.findViewById(R.id.fwv_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Show and hide are posted as a pair from page start and page finish, so each load
                // ends with the bar hidden.
                ProgressBarEvent.show().post();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressBarEvent.hide().post();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself; it stays true for a
                // null or empty URL and for every handled cmd, mailto and sip link, so none of
                // them is loaded as a page.
                boolean returnParent = true;
                if (!Strings.isNullOrEmpty(url)) {
                    Uri uri = Uri.parse(url);

                    if ("cmd".equals(uri.getScheme())) {
                        try {
                            String json = URLDecoder.decode(url.substring("cmd://".length()), "UTF-8");
                            JSONObject object = new JSONObject(json);

                            if (!object.has("name")) {
                                returnParent = false;
                            } else {
                                String name = object.getString("name");
                                // A missing or non-object "data" throws JSONException, which is
                                // caught and logged below with the URL still held back from
                                // loading.
                                JSONObject data = object.getJSONObject("data");

                                switch (name) {
                                    case "alert": {
                                        // data.message is passed for both text arguments of the
                                        // dialog.
                                        Dialogs.message(view.getContext(), data.getString("message"), data.getString("message")).show();
                                        break;
                                    }

                                    case "getDirections": {
                                        // The placemark is parsed against the current app id
                                        // before the directions link is posted.
                                        Placemark placemark = Placemark.fromJSONObject(data.getJSONObject("placemark"), MeridianApplication.getCurrentAppId());
                                        OpenLinkEvent.link(Link.forDirectionsToPlacemark(placemark)).post();
                                        break;
                                    }

                                    // Unknown command names are ignored, and the URL still does
                                    // not load.
                                    default:
                                        break;
                                }
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            // Malformed JSON or a decoding error is only logged; returnParent
                            // stays true.
                            LOG.e("Error parsing JSON", e);
                        }

                    } else if (url.startsWith("mailto:")) {
                        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        // With no mail app the same error dialog as for sip links is shown.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Dialogs.message(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                        }
                    } else if (url.startsWith("sip:")) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Unlike the mailto branch, sip links check for a matching activity first
                        // instead of catching ActivityNotFoundException.
                        PackageManager packageManager = view.getContext().getPackageManager();
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                        boolean isIntentSafe = activities != null && !activities.isEmpty();
                        if (isIntentSafe) {
                            startActivity(intent);
                        } else {
                            Dialogs.message(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                        }
                    } else {
                        // Any other scheme keeps the default WebViewClient choice of whether to
                        // load it in place.
                        returnParent = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return returnParent;
            }
        });

        // Parameters are appended after any query the page URL already has, in the order shown,
        // with values percent-encoded by Uri.Builder; a URL ending in ?x=1 becomes
        // ?x=1&appid=…&…&inner_style=….
        Uri.Builder builder = Uri.parse(getArguments().getString(PAGE_URL))
                .buildUpon()
                .appendQueryParameter("appid", MeridianApplication.getCurrentAppId())
                .appendQueryParameter("primary_color", MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColorString())
                .appendQueryParameter("secondary_color", MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColorString())
                .appendQueryParameter("app_level", "7")
                .appendQueryParameter("device_id", UserSession.getDeviceId(getActivity()).toString())
                .appendQueryParameter("inner_style", MeridianApplication.getCurrentApp().getAppTheme().getInnerStyle());

        Map<String, String> extraHeaders = new HashMap<>();
        // The token is sent only when the caller asked for it and a session exists; otherwise the
        // header map stays empty.
        if (getArguments().getBoolean(REQUIRES_TOKEN) && MeridianApplication.getUserSession() != null) {
            extraHeaders.put("Authorization", "Bearer " + MeridianApplication.getUserSession().getAccessToken());
        }

        // A failure while building or loading the URL is logged, and the view is still returned
        // with nothing loaded.
        try {
            webView.loadUrl(builder.build().toString(), extraHeaders);
        } catch (Throwable t) {
            LOG.e("Error encoding URL", t);
        }

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fwv_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                // The swipe spinner is cleared at once; loading progress appears through the page
                // start and finish events instead.
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // The analytics screen name is "url/" plus the page URL passed to newInstance, without the
        // appended query parameters.
        MeridianAnalytics.screen("url/" + getArguments().getString(PAGE_URL));
        super.onResume();
    }
}
