/*
 * Runs MainActivity under Robolectric and checks what it puts on the gauge and the window. phone()
 * grants fine location and enables GPS, and start() builds and resumes the activity. The tests
 * then send fixes through the shadow LocationManager and press the gauge through its own touch
 * handling, reading the gauge's package-private fields. Time moves through idle(), so fix stamps,
 * stale-fix timing and press lengths all follow the shadowed clock. gaugeOf, idle and touch are
 * shared with Drive, and positions are built by TripTrackerTest.fix as metres north of a fixed
 * point.
 */
package bg.pelranex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Used both to grant or deny the permission and as the permission list in simulated request
     * answers.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GaugeView gauge;

    /**
     * This is the default phone. Tests that need a denied permission or GPS off change it before
     * calling start().
     */
    @Before public void phone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Must run after any change to permission or provider state, since setup() creates, starts and
     * resumes the activity at once.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        gauge = gaugeOf(activity);
    }

    /**
     * Relies on the gauge being the first child of the content view; any other layout makes the
     * cast fail.
     */
    static GaugeView gaugeOf(MainActivity activity) {
        return (GaugeView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper with the clock moved on by ms; a time already past moves it not at all. */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, ms))); }

    /** Moves the clock on, then makes a fresh fix northMeters north of the start; NaN speed for none. */
    private static Location fix(long afterMs, double northMeters, float mps) {
        // The clock moves first so the new fix carries the later elapsed-realtime stamp; every fix
        // gets 5 m accuracy.
        idle(afterMs);
        Location l = TripTrackerTest.fix(northMeters, SystemClock.elapsedRealtimeNanos() / 1e9, 5f);
        // A NaN argument leaves the fix with no speed at all, rather than a speed of zero.
        if (!Float.isNaN(mps)) l.setSpeed(mps);
        return l;
    }

    /**
     * idle(0) runs the location callbacks that simulateLocation queued on the main looper.
     */
    private void send(Location l) { shadowOf(lm).simulateLocation(l); idle(0); }

    private void touch(float x, float y, long holdMs) { touch(gauge, x, y, holdMs); }

    /**
     * Down and up share one down time. Idling between them lets the detector's long-press message
     * run when the hold is long enough: 50 ms reads as a tap and 800 ms as a long press in these
     * tests.
     */
    static void touch(GaugeView gauge, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        gauge.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        gauge.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    private float windowBrightness() { return activity.getWindow().getAttributes().screenBrightness; }

    @Test public void launchShowsTheGaugeWithItsArtAtHalfBrightness() {
        start();
        assertEquals(50, gauge.lightLevel);
        assertEquals(0.5f, windowBrightness(), 0f);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Bitmap shot = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(shot));
        // Height/25 is 4% of the height, inside the logo's box from 1% to 7%, so a non-black pixel
        // there shows the logo was drawn.
        assertNotEquals(Color.BLACK, shot.getPixel(gauge.getWidth() / 2, gauge.getHeight() / 25));  // the logo
    }

    @Test public void permissionIsAskedAndItsAnswerActedOn() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FINE[0], asked.requestedPermissions[0]);
        // Feeds the activity the answer a denying dialog would give.
        activity.onRequestPermissionsResult(9, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Разреши точна локация", gauge.status);
        // A pause and resume must not trigger a second request or start location updates while the
        // permission is still denied.
        controller.pause().resume();               // the dialog closing: no new request
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(9, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("... търся GPS", gauge.status);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(activity));
    }

    @Test public void gpsOffAsksForItAndTurningItOnRestartsUpdates() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals("Включи GPS", gauge.status);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();               // back from the settings
        assertEquals("... търся GPS", gauge.status);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(0);
        assertEquals("Включи GPS", gauge.status);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle(0);
        assertEquals("... търся GPS", gauge.status);
    }

    @Test public void liveSpeedShowsAGoodFix() {
        start();
        send(fix(0, 0, 10));
        // 10 m/s × 3.6 = 36 km/h. A first fix sets both the filtered and the raw speed to it.
        assertEquals(36f, gauge.speedKmh, 0.01f);
        assertEquals(36f, gauge.rawGnssKmh, 0.01f);
        assertEquals("GPS активен", gauge.status);
        assertTrue(gauge.active);
    }

    @Test public void staleFixIsMarkedByTheTicker() {
        start();
        send(fix(0, 0, 10));
        // Two seconds with no new fix is enough for the ticker to mark the last one stale.
        idle(2000);
        assertEquals("GPS: последно измерване", gauge.status);
        assertFalse(gauge.active);
    }

    @Test public void maximumFollowsRawSpeedAndATapResetsIt() {
        start();
        send(fix(0, 0, 20));
        send(fix(1000, 10, 10));
        // The maximum keeps the first fix's 20 m/s (72 km/h) even though the second fix is slower.
        assertEquals(72f, gauge.maxKmh, 0.01f);
        // At y 420, the x values 53, 160 and 267 fall on the maximum, trip and brightness buttons
        // for the screen size these tests run at.
        touch(53, 420, 50);
        assertEquals(0f, gauge.maxKmh, 0f);
    }

    @Test public void tripAddsUpAndATapResetsIt() {
        start();
        // Four fixes 10 m apart, one second apart, add up to 30 m.
        for (int s = 0; s <= 3; s++) send(fix(1000, 10 * s, 10));
        assertEquals(30, gauge.tripMeters, 0.1);
        touch(160, 420, 50);
        assertEquals(0, gauge.tripMeters, 0);
    }

    @Test public void brightnessButtonCyclesTheSteps() {
        start();
        // From 50 the steps go to 90, then wrap to 10, and the window brightness follows as a
        // fraction.
        touch(267, 420, 50);
        assertEquals(90, gauge.lightLevel);
        assertEquals(0.9f, windowBrightness(), 0f);
        touch(267, 420, 50);
        assertEquals(10, gauge.lightLevel);
        assertEquals(0.1f, windowBrightness(), 0f);
    }

    @Test public void longPressClearsEverything() {
        start();
        touch(267, 420, 50);
        for (int s = 0; s <= 3; s++) send(fix(1000, 10 * s, 10));
        // An 800 ms hold over the dial, away from the buttons, is a long press.
        touch(160, 200, 800);
        assertEquals(0, gauge.tripMeters, 0);
        assertEquals(0f, gauge.maxKmh, 0f);
        assertEquals(50, gauge.lightLevel);
        assertEquals(0f, gauge.speedKmh, 0f);
        assertTrue(Float.isNaN(gauge.rawGnssKmh));
        // After the reset, the first fix seeds the filter directly: 20 m/s gives exactly 72 km/h.
        send(fix(0, 40, 20));                      // the filter starts over from the raw speed
        assertEquals(72f, gauge.speedKmh, 0.01f);
    }

    @Test public void pauseStopsGpsAndResumeRestartsIt() {
        start();
        send(fix(0, 0, 10));
        controller.pause();
        // Pausing zeroes the needle, removes the location listener and returns brightness to the
        // system setting; resuming restores all three.
        assertEquals(0f, gauge.speedKmh, 0f);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, windowBrightness(), 0f);
        controller.resume();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(activity));
        assertEquals("... търся GPS", gauge.status);
        assertEquals(0.5f, windowBrightness(), 0f);
    }

    @Test public void filterReseedsOnTheFirstFixAndAfterAGapAndBlendsBetween() {
        start();
        send(fix(0, 0, 10));
        send(fix(500, 0, 20));                     // alpha = 1 - e^(-0.5 / 0.3)
        // 1 − e^(−1.667) ≈ 0.811, so the needle moves 81.1% of the way from 36 toward 72, giving
        // about 65.2 km/h.
        assertEquals(36f + 36f * 0.811f, gauge.speedKmh, 0.05f);
        send(fix(2000, 0, 10));
        // After a 2 s gap, the filter reseeds to the raw 36 km/h instead of blending.
        assertEquals(36f, gauge.speedKmh, 0.01f);
    }

    @Test public void speedsUnderTwoKmhShowZeroAndLeaveTheMaximum() {
        start();
        send(fix(0, 0, 10));
        // 0.5 m/s is 1.8 km/h, below 2 km/h, so the display shows 0 and the maximum stays at 36.
        send(fix(1000, 0, 0.5f));
        assertEquals(0f, gauge.speedKmh, 0f);
        assertEquals(36f, gauge.maxKmh, 0.01f);
    }

    @Test public void refusedFixesChangeNothingButAFixWithoutSpeedStillAddsDistance() {
        start();
        // Fixes with no speed still extend the trip to 30 m but leave the speed at zero.
        for (int s = 0; s <= 3; s++) send(fix(1000, 10 * s, Float.NaN));
        assertEquals(30, gauge.tripMeters, 0.1);
        assertEquals(0f, gauge.speedKmh, 0f);
        send(fix(1000, 30, 10));
        // Built before the clock moves on 2.5 s more, this fix is 3 s old when sent. The next fix
        // has 50 m accuracy, and the one after it carries a 3 m/s speed uncertainty.
        Location old = fix(500, 30, 20);
        Location poor = fix(2500, 30, 20);
        poor.setAccuracy(50f);
        Location unsure = fix(0, 30, 20);
        unsure.setSpeedAccuracyMetersPerSecond(3f);
        // Each of these fixes, including the last one at 42 m/s, must leave the speed and maximum
        // at 36 km/h.
        for (Location l : new Location[]{old, poor, unsure, fix(0, 30, 42)}) {
            send(l);
            assertEquals(36f, gauge.speedKmh, 0.01f);
            assertEquals(36f, gauge.maxKmh, 0.01f);
        }
    }
}
