package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

/**
 * STAND-IN for the SDK's one-time position fix, from the positioning engine stand-in
 * (MeridianLocationManager): the device's position, or null when it has none.
 */
public class LocationRequest {

    public enum ErrorType { CANCELED, NO_PROVIDER }

    public interface LocationRequestListener {
        void onResult(MeridianLocation location);
        void onError(ErrorType errorType);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = true;

    public static LocationRequest requestCurrentLocation(Context context, final EditorKey appKey, final LocationRequestListener listener) {
        final LocationRequest request = new LocationRequest();
        request.handler.post(() -> {
            request.running = false;
            listener.onResult(MeridianLocationManager.currentLocation(appKey));
        });
        return request;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }
}
