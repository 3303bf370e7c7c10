/*
 * Sends MapInfoRequest and AppSearchRequest to the server the test application starts, and waits
 * with Settle for their callbacks. The tests check that responses are delivered on the main
 * looper, that a refused request gives the error listener a VolleyError with the HTTP response,
 * that cancelling right after sending silences both listeners, and that a paged search delivers
 * each page and then exactly one completion.
 */
package com.valrorio.meridian.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

import java.util.concurrent.atomic.AtomicReference;

import android.location.Location;

import com.valrorio.appviewer.TestMeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.requests.AppSearchRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Settle;

@RunWith(RobolectricTestRunner.class)
public class MeridianRequestTest {

    @Test
    public void mapInfoArrivesOnTheMainThread() {
        AtomicReference<MapInfo> info = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        new MapInfoRequest.Builder().setMapKey(EditorKey.forMap("hq-1", "hq"))
                .setListener(response -> {
                    // The looper the callback runs on is recorded and later compared with the main
                    // looper, so a delivery from a network thread would fail the test.
                    looper.set(Looper.myLooper());
                    info.set(response);
                }).build().sendRequest();
        Settle.until(() -> info.get() != null);

        assertSame(Looper.getMainLooper(), looper.get());
        assertEquals(EditorKey.forMap("hq-1", "hq"), info.get().getKey());
        assertEquals("Level 1", info.get().getName());
        assertEquals("Main Building", info.get().getGroupName());
        assertTrue(info.get().isDefaultMap());
    }

    @Test
    public void aRefusedRequestReachesTheErrorListenerWithItsResponse() {
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicReference<MapInfo> info = new AtomicReference<>();
        // "nowhere" names a map the server does not have, so it answers 404 and only the error
        // listener should fire.
        new MapInfoRequest.Builder().setMapKey(EditorKey.forMap("nowhere", "hq"))
                .setListener(info::set).setErrorListener(error::set).build().sendRequest();
        Settle.until(() -> error.get() != null);

        // The error listener receives a Throwable; here it is a VolleyError whose networkResponse
        // keeps the refused response's status code.
        assertEquals(404, ((VolleyError) error.get()).networkResponse.statusCode);
        assertNull(info.get());
    }

    @Test
    public void aCancelledRequestCallsNoListener() {
        AtomicReference<Object> called = new AtomicReference<>();
        MapInfoRequest request = new MapInfoRequest.Builder().setMapKey(EditorKey.forMap("hq-1", "hq"))
                .setListener(called::set).setErrorListener(called::set).build();
        request.sendRequest();
        // Cancelled before Settle lets any delivery run; Settle.quiet then drains all pending
        // work, so a late callback would still show up.
        request.cancel();
        Settle.quiet();

        // Both listeners write to the same reference, so null means neither one was called.
        assertFalse(called.get() != null);
    }

    @Test
    public void aPageListenerGetsEveryPageThenOneComplete() throws Exception {
        // The server and its data are created once for the whole JVM; the guard adds the bulk
        // organization and its apps only while the apps list has fewer than 25 entries, so a
        // repeated run does not add them twice.
        JSONArray apps = TestMeridianApplication.server.data().getJSONArray("apps");
        if (apps.length() < 25) {
            TestMeridianApplication.server.data().getJSONArray("organizations").put(new JSONObject().put("id", "bulk"));
            for (int i = 0; i < 25; i++) {
                // Each bulk app is published and sits at latitude i, longitude 0. The search
                // location is a new Location, which has latitude and longitude 0, so Bulk 0 is
                // nearest and Bulk 24 farthest, matching the order the names are expected in.
                apps.put(new JSONObject().put("id", "bulk" + i).put("organization_id", "bulk").put("name", "Bulk " + i)
                        .put("lat", i).put("lon", 0).put("theme", new JSONObject()).put("is_published", true));
            }
        }
        List<Integer> pageSizes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        AtomicInteger completes = new AtomicInteger();
        new AppSearchRequest.Builder().setOrgId("bulk").setLocation(new Location("gps"))
                .setListener(new MeridianRequest.PageListener<List<App>>() {
                    @Override
                    public void onResponse(List<App> page) {
                        pageSizes.add(page.size());
                        for (App app : page) names.add(app.getAppInfo().getName());
                    }

                    @Override
                    public void onComplete() {
                        completes.incrementAndGet();
                    }
                }).setErrorListener(e -> { throw new AssertionError(e); }).build().sendRequest();
        // Waits for the completion, then lets all remaining work run, so an extra page or a second
        // onComplete would be counted.
        Settle.until(() -> completes.get() > 0);
        Settle.quiet();

        // The 25 apps arrive as one page of 20 followed by one of 5.
        assertEquals(List.of(20, 5), pageSizes);
        assertEquals(1, completes.get());
        assertEquals("Bulk 0", names.get(0));
        assertEquals("Bulk 24", names.get(24));
    }
}
