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
        new MapInfoRequest.Builder().setMapKey(EditorKey.forMap("nowhere", "hq"))
                .setListener(info::set).setErrorListener(error::set).build().sendRequest();
        Settle.until(() -> error.get() != null);

        assertEquals(404, ((VolleyError) error.get()).networkResponse.statusCode);
        assertNull(info.get());
    }

    @Test
    public void aCancelledRequestCallsNoListener() {
        AtomicReference<Object> called = new AtomicReference<>();
        MapInfoRequest request = new MapInfoRequest.Builder().setMapKey(EditorKey.forMap("hq-1", "hq"))
                .setListener(called::set).setErrorListener(called::set).build();
        request.sendRequest();
        request.cancel();
        Settle.quiet();

        assertFalse(called.get() != null);
    }
}
