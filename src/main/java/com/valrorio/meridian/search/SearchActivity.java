/*
 * Lets the user pick a placemark of an app from a live search list. onCreate reads the app key and
 * an excluded placemark from the intent, builds a text field over a list in code, and runs one
 * search. Each text change runs search, which cancels the previous request and fills two parallel
 * lists: the placemarks and the names shown. A tap returns the placemark at that row as the
 * result, together with the caller's own extras.
 */
package com.valrorio.meridian.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a placemark of a location: a search field over the list of the location's placemarks
 * that match it. The chosen one is the activity's result, with the extras it was started with.
 */
public class SearchActivity extends Activity {

    /**
     * Extra keys: the first two are set by createIntent, and the third carries the picked
     * placemark back.
     */
    private static final String APP_KEY = "meridian.search.AppKey";
    private static final String EXCLUDED = "meridian.search.Excluded";
    private static final String RESULT = "meridian.search.Result";

    /** The placemark picked. */
    public static class SearchResult {
        private final Placemark placemark;

        SearchResult(Placemark placemark) {
            this.placemark = placemark;
        }

        public Placemark getPlacemark() {
            return placemark;
        }
    }

    private EditorKey appKey;
    private EditorKey excluded;
    /**
     * Kept index-aligned with names: row i of the list shows placemarks.get(i), which the click
     * handler relies on.
     */
    private final List<Placemark> placemarks = new ArrayList<>();
    private ArrayAdapter<String> names;
    /**
     * The search in flight, kept so that the next edit can cancel it.
     */
    private PlacemarkSearchRequest request;

    /**
     * The excluded placemark is dropped from every list of results shown.
     */
    public static Intent createIntent(Context context, EditorKey appKey, EditorKey excludedPlacemark) {
        return new Intent(context, SearchActivity.class).putExtra(APP_KEY, appKey).putExtra(EXCLUDED, excludedPlacemark);
    }

    public static SearchResult getSearchResult(Intent data) {
        return new SearchResult((Placemark) data.getSerializableExtra(RESULT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appKey = (EditorKey) getIntent().getSerializableExtra(APP_KEY);
        excluded = (EditorKey) getIntent().getSerializableExtra(EXCLUDED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(this);
        // With an id, the field's state, including its text, is saved and restored by the
        // framework when the activity is recreated.
        field.setId(android.R.id.edit);
        field.setHint("Where are you?");
        ListView list = new ListView(this);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(names);
        layout.addView(field);
        layout.addView(list);
        setContentView(layout);

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new search, so typing "caf" sends three requests, each
                // cancelling the one before if it is still pending.
                search(s.toString());
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller's extras come back with the result.
                setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra(RESULT, placemarks.get(position)));
                finish();
            }
        });
        // A first search with an empty query fills the list before anything is typed.
        search("");
    }

    private void search(String query) {
        // Cancelling keeps a slower, older response from overwriting the results of the latest
        // query, since a cancelled request calls no listener.
        if (request != null) request.cancel();
        request = new PlacemarkSearchRequest.Listeners(appKey, query)
                .setListener(new MeridianRequest.Listener<List<Placemark>>() {
                    @Override
                    public void onResponse(List<Placemark> found) {
                        // Both lists are rebuilt together on every response so they stay aligned;
                        // ArrayAdapter's add refreshes the list view by default.
                        placemarks.clear();
                        names.clear();
                        for (Placemark placemark : found) {
                            if (!placemark.getKey().equals(excluded)) {
                                placemarks.add(placemark);
                                names.add(placemark.getName());
                            }
                        }
                    }
                })
                .build();
        request.sendRequest();
    }

    /** The location's placemarks whose names contain the query. */
    private static class PlacemarkSearchRequest extends MeridianJSONRequest<List<Placemark>> {
        private final EditorKey appKey;
        private final String query;

        private PlacemarkSearchRequest(Listeners listeners) {
            super(listeners);
            appKey = listeners.appKey;
            query = listeners.query;
        }

        @Override
        protected String getUrl() {
            // Both parts are percent-encoded, so a query of "a b" is sent as q=a%20b.
            return "/api/apps/" + Uri.encode(appKey.getId()) + "/placemarks?q=" + Uri.encode(query);
        }

        @Override
        protected List<Placemark> parseJSON(JSONObject json) throws JSONException {
            return parseResults(json, new ItemParser<Placemark>() {
                @Override
                public Placemark parse(JSONObject item) throws JSONException {
                    return Placemark.fromJSONObject(item, appKey.getId());
                }
            });
        }

        /**
         * The app key and query are constructor arguments because getUrl and parseJSON need both;
         * with the plain Listener set in search, only the first page of results is delivered.
         */
        static class Listeners extends MeridianRequest.Builder<List<Placemark>, PlacemarkSearchRequest, Listeners> {
            private final EditorKey appKey;
            private final String query;

            Listeners(EditorKey appKey, String query) {
                this.appKey = appKey;
                this.query = query;
            }

            @Override
            public PlacemarkSearchRequest build() {
                return new PlacemarkSearchRequest(this);
            }
        }
    }
}
