/*
 * Runs a full-screen speedometer. It shows a GaugeView, receives GPS fixes on the main looper, and
 * screens each fix for age and accuracy. Good fixes go to TripTracker for distance, and their
 * speed feeds an exponential filter and the maximum. A 500 ms ticker redraws speed and marks the
 * status stale once fixes stop arriving. The filter fields (filteredKmh, firstFix, lastSpeedFixNs,
 * lastFixMs) are shared across startGps, stopGps, the full reset and onLocationChanged, and each
 * of these reseeds them so the next accepted fix starts the filter over.
 */
package bg.pelranex.speedometer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;

public class MainActivity extends Activity implements LocationListener {
    private static final String SPEED_TAG = "Northwind-SPEED";

    /**
     * A fix is kept for speed only if its horizontal accuracy is at most 40 m and, when it reports
     * one, its speed accuracy is at most 2 m/s.
     */
    private static final float MAX_SPEED_UNCERTAINTY_MPS = 2.00f;
    private static final float MAX_SPEED_HORIZONTAL_ERROR_M = 40.0f;
    private static final float SPEED_SCALE = 1.0f;
    /**
     * Raw speeds below 2 km/h are shown as 0 and never raise the maximum.
     */
    private static final float ZERO_DISPLAY_KMH = 2.0f;
    /**
     * Freshness windows used by updateVisibleGps; the shorter one applies while the filtered speed
     * is under LOW_SPEED_ZONE_KMH.
     */
    private static final long NORMAL_SPEED_FRESH_MS = 1500L;
    private static final long LOW_SPEED_FRESH_MS = 1200L;
    private static final float LOW_SPEED_ZONE_KMH = 5.0f;
    /**
     * Sets how fast the filter follows raw speed: 1 s between fixes gives alpha = 1 - e^(-1/0.3) ≈
     * 0.964, while 0.1 s gives ≈ 0.283.
     */
    private static final double SMOOTHING_TIME_CONSTANT_S = 0.30d;
    private static final int REQUEST_GPS = 9;
    /**
     * Window brightness steps picked by lightIndex; index 2 (0.50) is the start and reset value.
     */
    private static final float[] LIGHT_LEVELS = new float[]{0.10f, 0.25f, 0.50f, 0.90f};

    private GaugeView gauge;
    private LocationManager lm;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float maxKmh;
    /**
     * Receipt time (elapsedRealtime ms) of the last accepted speed fix; -1 means none since GPS
     * was started or stopped.
     */
    private long lastFixMs = -1L;
    /**
     * Fix timestamp in elapsed-realtime nanoseconds, used for the time step between accepted
     * fixes; -1 forces the filter to reseed.
     */
    private long lastSpeedFixNs = -1L;
    private float filteredKmh = 0.0f;
    private boolean firstFix = true;
    private boolean receiving = false;
    private boolean enabled = false;
    private boolean permissionDenied = false;
    /**
     * NaN means there is no earlier accepted raw speed to compare against for the logged trend.
     */
    private float previousRawKmh = Float.NaN;
    private int lightIndex = 2;
    /**
     * Window brightness captured in onCreate and put back in onPause.
     */
    private float previousWindowBrightness = -1f;
    private final TripTracker tripTracker = new TripTracker();

    /**
     * Writes the current step into the window attributes and passes it to the gauge as a
     * percentage, for example 0.25 becomes 25.
     */
    private void applyBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = LIGHT_LEVELS[lightIndex];
        getWindow().setAttributes(lp);
        if (gauge != null) gauge.setLightLevel((int) (LIGHT_LEVELS[lightIndex] * 100f));
    }

    private void nextBrightness() {
        // Cycles the steps and wraps, so index 3 (0.90) goes back to 0 (0.10).
        lightIndex = (lightIndex + 1) % LIGHT_LEVELS.length;
        applyBrightness();
    }

    private void resetTrip() {
        tripTracker.reset();
        gauge.setTripMeters(0.0);
    }

    private void resetMax() {
        maxKmh = 0;
        gauge.setMaxKmh(0);
    }

    /**
     * Reposts itself every 500 ms from onCreate until onDestroy removes it, so the stale status
     * appears even when no fix arrives.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateVisibleGps();
            handler.postDelayed(this, 500L);
        }
    };

    // Shows the smoothed speed; once the last fix is older than the freshness
    // window (shorter below 5 km/h) the status is marked as stale.
    private void updateVisibleGps() {
        long now = SystemClock.elapsedRealtime();
        if (!enabled) {
            gauge.setSpeedKmh(0);
            gauge.setStatus("Включи GPS", false);
        } else if (lastFixMs < 0) {
            gauge.setSpeedKmh(0);
            gauge.setStatus("... търся GPS", false);
        } else {
            long age = now - lastFixMs;
            // Example: filtered 3 km/h with the last fix 1.3 s ago gives a 1200 ms window, so the
            // status is marked stale.
            long freshMs = filteredKmh < LOW_SPEED_ZONE_KMH ? LOW_SPEED_FRESH_MS : NORMAL_SPEED_FRESH_MS;
            gauge.setSpeedKmh(filteredKmh);
            if (age > freshMs) gauge.setStatus("GPS: последно измерване", false);
            else gauge.setStatus("GPS активен", true);
        }
    }


    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Read before any applyBrightness call overwrites the window value.
        previousWindowBrightness = getWindow().getAttributes().screenBrightness;
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        getWindow().setNavigationBarColor(android.graphics.Color.BLACK);
        maxKmh = 0;
        gauge = new GaugeView(this);
        gauge.setMaxKmh(maxKmh);
        gauge.setOnTripReset(this::resetTrip);
        // Clears the trip, the maximum, the brightness step and all filter state, so the next
        // accepted fix is shown as raw speed.
        gauge.setOnFullReset(() -> {
            resetTrip();
            resetMax();
            lightIndex = 2;
            applyBrightness();
            filteredKmh = 0.0f;
            firstFix = true;
            lastSpeedFixNs = -1L;
            previousRawKmh = Float.NaN;
            gauge.resetPresentation();
            gauge.setRawGnssKmh(Float.NaN);
        });
        gauge.setOnLight(this::nextBrightness);
        gauge.setOnReset(this::resetMax);
        setContentView(gauge);
        applyBrightness();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Started here rather than in onResume, so it keeps running while the activity is paused.
        handler.post(ticker);
    }

    @Override protected void onResume() {
        super.onResume();
        applyBrightness();
        startGps();
    }

    @Override protected void onPause() {
        stopGps();
        // Restores the brightness saved in onCreate so the override set by applyBrightness does
        // not outlive the foreground period.
        WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.screenBrightness = previousWindowBrightness; getWindow().setAttributes(lp);
        super.onPause();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(ticker);
        super.onDestroy();
    }

    // Requests GPS updates with no minimum time or distance between them.
    private void startGps() {
        // Without permission this only requests it, and not again once denied, since the dialog
        // itself pauses and resumes the activity; onRequestPermissionsResult calls startGps again
        // if it is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionDenied) requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
            return;
        }
        // Also gates the display, since updateVisibleGps shows 0 while this is false.
        enabled = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            receiving = false;
            gauge.setStatus("Включи GPS", false);
            return;
        }
        try {
            lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0L,
                    0.0f,
                    this,
                    Looper.getMainLooper()
            );
            // Reset only after registration succeeds, so the status reads as searching and the
            // first accepted fix seeds the filter.
            receiving = false;
            lastFixMs = -1L;
            firstFix = true;
            lastSpeedFixNs = -1L;
            previousRawKmh = Float.NaN;
            gauge.setRawGnssKmh(Float.NaN);
            gauge.setStatus("... търся GPS", false);
        } catch (SecurityException e) {
            gauge.setStatus("Нужно е GPS разрешение", false);
        }
    }

    private void stopGps() {
        // filteredKmh is kept, but with lastFixMs at -1 the ticker shows 0 and the searching
        // status.
        if (lm != null) lm.removeUpdates(this);
        receiving = false;
        lastFixMs = -1L;
        lastSpeedFixNs = -1L;
        previousRawKmh = Float.NaN;
        gauge.setSpeedKmh(0);
        gauge.setRawGnssKmh(Float.NaN);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GPS) {
            // An empty result, as when the request is cancelled, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startGps();
            else { permissionDenied = true; gauge.setStatus("Разреши точна локация", false); }
        }
    }

    @Override public void onLocationChanged(Location loc) {
        // The gauge gets the raw speed of every fix, even ones rejected below, and NaN when the
        // fix has no speed.
        final float rawGnssKmh = loc.hasSpeed() ? loc.getSpeed() * 3.6f : Float.NaN;
        gauge.setRawGnssKmh(rawGnssKmh);

        // Fixes older than 2 s, or timestamped more than 1 s ahead, feed neither the trip nor the
        // speed.
        final long fixAgeMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        if (fixAgeMs > 2000L || fixAgeMs < -1000L) return;
        // Runs before the speed checks, so fixes without speed or with poor speed accuracy can
        // still add distance.
        if (tripTracker.accept(loc)) gauge.setTripMeters(tripTracker.getMeters());

        if (!loc.hasSpeed()) return;
        // Negative speeds are clamped to 0. Example: 10 m/s becomes 36 km/h.
        final float rawKmh = 3.6f * Math.max(0f, loc.getSpeed()) * SPEED_SCALE;
        if (!Float.isFinite(rawKmh) || rawKmh > 150f) return;  // reject impossible outliers immediately
        final float horizontalErrorM = loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN;
        final float speedErrorMps = loc.hasSpeedAccuracy() ? loc.getSpeedAccuracyMetersPerSecond() : Float.NaN;
        // A missing horizontal accuracy rejects the fix, but a missing speed accuracy does not.
        if (!loc.hasAccuracy()
                || horizontalErrorM > MAX_SPEED_HORIZONTAL_ERROR_M
                || (loc.hasSpeedAccuracy() && speedErrorMps > MAX_SPEED_UNCERTAINTY_MPS)) {
            Log.d(SPEED_TAG, String.format(Locale.ROOT,
                    "REJECT raw=%.1f km/h posAcc=%.1f m speedAcc=%.2f m/s age=%d ms",
                    rawKmh, horizontalErrorM, speedErrorMps, fixAgeMs));
            return;
        }

        long fixNs = loc.getElapsedRealtimeNanos();
        long nowMs = SystemClock.elapsedRealtime();
        // With no previous fix, dtNs is Long.MAX_VALUE, which forces a reseed. Gaps over 1.5 s and
        // non-increasing timestamps also replace the filtered value with the raw speed instead of
        // blending them.
        long dtNs = lastSpeedFixNs < 0 ? Long.MAX_VALUE : fixNs - lastSpeedFixNs;
        if (firstFix || lastSpeedFixNs < 0 || dtNs <= 0 || dtNs > 1_500_000_000L) {
            filteredKmh = rawKmh;
            firstFix = false;
        } else {
            double dtSec = dtNs / 1_000_000_000d;
            float alpha = (float) (1.0d - Math.exp(-dtSec / SMOOTHING_TIME_CONSTANT_S));
            // Example: filtered 40, raw 50 and dt 1 s give 40 + 10 × 0.964 ≈ 49.6 km/h.
            filteredKmh += (rawKmh - filteredKmh) * alpha;
        }
        lastSpeedFixNs = fixNs;
        // Stores the receipt time, not the fix time, because staleness is measured against
        // elapsedRealtime.
        lastFixMs = nowMs;
        receiving = true;

        // A validated near-zero GNSS speed snaps the display to 0; once moving
        // again the display restarts from the raw speed instead of ramping up.
        if (rawKmh < ZERO_DISPLAY_KMH) {
            filteredKmh = 0.0f;
        } else if (filteredKmh < ZERO_DISPLAY_KMH) {
            filteredKmh = rawKmh;
        }

        // The maximum follows raw speed, not the smoothed value.
        if (rawKmh >= ZERO_DISPLAY_KMH && rawKmh > maxKmh) {
            maxKmh = rawKmh;
            gauge.setMaxKmh(maxKmh);
        }
        // Compares against the previous accepted raw speed with a ±0.5 km/h band; the trend is
        // used only in the log.
        String trend = Float.isNaN(previousRawKmh) ? "FIRST"
                : rawKmh > previousRawKmh + 0.5f ? "ACCEL"
                : rawKmh < previousRawKmh - 0.5f ? "DECEL" : "STEADY";
        previousRawKmh = rawKmh;
        Log.d(SPEED_TAG, String.format(Locale.ROOT,
                "ACCEPT raw=%.1f shown=%.1f km/h trend=%s posAcc=%.1f m speedAcc=%.2f m/s age=%d ms",
                rawKmh, filteredKmh, trend, horizontalErrorM, speedErrorMps, fixAgeMs));
        // Redraws at once instead of waiting up to 500 ms for the ticker.
        updateVisibleGps();
    }

    @Override public void onProviderEnabled(String provider) {
        // Re-registers and resets the fix state as in onResume.
        startGps();
    }

    @Override public void onProviderDisabled(String provider) {
        // The listener stays registered, so onProviderEnabled can restart updates.
        enabled = false;
        receiving = false;
        gauge.setStatus("Включи GPS", false);
    }
}
