package bg.pelranex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripTrackerTest {
    private final TripTracker trip = new TripTracker();

    /** A fix northMeters north of the start, at the given second, with the given accuracy (NaN for none). */
    static Location fix(double northMeters, double second, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(42.6977 + northMeters / 111_195d);
        l.setLongitude(23.3219);
        if (!Float.isNaN(accuracy)) l.setAccuracy(accuracy);
        l.setElapsedRealtimeNanos((long) (second * 1e9));
        return l;
    }

    @Test public void refusesPoorFixesAndJumpsAndStartsOverAfterAGap() {
        trip.accept(fix(0, 0, 5));
        trip.accept(fix(10, 1, 5));
        assertTrue(trip.accept(fix(20, 2, 5)));
        assertFalse(trip.accept(fix(30, 3, Float.NaN)));
        assertFalse(trip.accept(fix(30, 3, 25)));
        assertFalse(trip.accept(fix(100, 4, 5)));   // over 2 s × 17 m/s + 5 m
        assertFalse(trip.accept(fix(300, 20, 5)));  // an 18 s gap: the chain starts here
        assertFalse(trip.accept(fix(310, 21, 5)));  // and passes the start gate again
        assertEquals(20, trip.getMeters(), 0.1);
    }

    @Test public void startGateWantsTwoFixesMovingOutward() {
        assertFalse(trip.accept(fix(0, 0, 5)));
        assertFalse(trip.accept(fix(5, 1, 5)));     // inside the 8 m gate
        assertFalse(trip.accept(fix(12, 2, 5)));    // candidate
        assertFalse(trip.accept(fix(9, 3, 5)));     // not outward: replaces the candidate
        assertTrue(trip.accept(fix(15, 4, 5)));
        assertEquals(15, trip.getMeters(), 0.1);
    }

    @Test public void movingGateAddsShortStepsOnceTheyClearItAndResetKeepsNothing() {
        trip.accept(fix(0, 0, 20));
        trip.accept(fix(35, 2, 20));
        assertTrue(trip.accept(fix(45, 3, 20)));
        assertFalse(trip.accept(fix(49, 4, 20)));   // under the 7 m gate: the anchor stays
        assertTrue(trip.accept(fix(53, 5, 20)));
        assertEquals(53, trip.getMeters(), 0.1);

        trip.reset();
        assertEquals(0, trip.getMeters(), 0);
        assertFalse(trip.accept(fix(60, 6, 20)));
        assertFalse(trip.accept(fix(68, 7, 20)));   // no longer underway: the start gate again
        assertEquals(0, trip.getMeters(), 0);
    }
}
