/*
 * Adds up trip distance from location fixes by measuring each fix against an anchor point. A fix
 * is dropped if its accuracy is poor, and the chain restarts after a long gap; fixes implying a
 * speed over about 17 m/s are also dropped. While stationary, motion must be confirmed by two
 * consecutive fixes moving outward from the anchor before any distance counts. Once underway, each
 * segment that clears a noise gate is added and becomes the new anchor. accept returns true only
 * when meters changed.
 */
package bg.pelranex.speedometer;

import android.location.Location;

final class TripTracker {
    private static final String TAG = "Northwind-TRIP";
    private static final float MAX_HORIZONTAL_ERROR_M = 20.0f;
    /**
     * Jump limit: a segment may not exceed dt × 17 m/s + 5 m; over 2 s that is 39 m.
     */
    private static final double MAX_PLAUSIBLE_MPS = 17.0d; // 61.2 km/h
    private static final long MAX_GAP_NS = 12_000_000_000L;
    private static final float STEP_NOISE_M = 2.0f;

    /**
     * Point that distances are measured from; it moves only when distance is added or the chain
     * restarts.
     */
    private Location anchor;
    /**
     * First fix past the start gate, waiting for a second fix to confirm it.
     */
    private Location candidate;
    private int candidateCount;
    private boolean underway;
    /**
     * Timestamp of the last good fix; the gap check measures from it, not from the anchor.
     */
    private long lastFixNs;
    private double meters;
    private long discardedPoor;
    private long discardedJump;
    private long discardedGap;

    double getMeters() { return meters; }

    /**
     * The discard counters are kept and only feed the logs.
     */
    void reset() {
        anchor = null; candidate = null; candidateCount = 0; underway = false; meters = 0d;
        android.util.Log.i(TAG, "Trip manually reset");
    }

    boolean accept(Location fix) {
        if (!fix.hasAccuracy() || fix.getAccuracy() > MAX_HORIZONTAL_ERROR_M
                || !Double.isFinite(fix.getLatitude()) || !Double.isFinite(fix.getLongitude())) {
            discardedPoor++;
            if (discardedPoor % 15L == 1L)
                android.util.Log.d(TAG, "Poor GPS fix rejected count=" + discardedPoor);
            return false;
        }
        // Keeps a copy so later changes to the caller's Location do not affect the anchor.
        Location next = new Location(fix);
        // The first good fix only sets the anchor and adds no distance.
        if (anchor == null) { anchor = next; lastFixNs = next.getElapsedRealtimeNanos(); return false; }
        long dt = next.getElapsedRealtimeNanos() - anchor.getElapsedRealtimeNanos();
        // A non-increasing timestamp is ignored and the anchor is kept.
        if (dt <= 0L) return false;
        long gap = next.getElapsedRealtimeNanos() - lastFixNs;
        lastFixNs = next.getElapsedRealtimeNanos();
        if (gap > MAX_GAP_NS) {
            ++discardedGap;
            android.util.Log.i(TAG, "GNSS gap; position chain restarted, count=" + discardedGap);
            anchor = next; candidate = null; candidateCount = 0; underway = false;
            return false;
        }
        float segment = anchor.distanceTo(next);
        if (segment > dt / 1_000_000_000d * MAX_PLAUSIBLE_MPS + 5d) {
            ++discardedJump;
            if ((discardedJump % 5L) == 1L)
                android.util.Log.w(TAG, "Implausible coordinate jump " + segment + "m rejected");
            return false;
        }

        if (!underway) {
            // Start gate: max(6 m, 1.6 × the worse accuracy); accuracies of 5 and 8 m give 12.8 m.
            float startGate = Math.max(6f, Math.max(anchor.getAccuracy(), next.getAccuracy()) * 1.6f);
            if (segment < startGate) { candidate = null; candidateCount = 0; return false; }
            if (candidate == null) { candidate = next; candidateCount = 1; return false; }
            float confirm = candidate.distanceTo(next);
            // The candidate is replaced if the new fix is under 2 m from it, over 30 m from it, or
            // not more than 2 m farther from the anchor than it. Otherwise the count reaches 2 and
            // motion starts.
            if (confirm < STEP_NOISE_M || segment <= anchor.distanceTo(candidate) + STEP_NOISE_M
                    || confirm > 30f) { candidate = next; candidateCount = 1; }
            else ++candidateCount;
            if (candidateCount < 2) return false;
            // The whole anchor-to-fix segment is added, so the distance covered during
            // confirmation is counted too.
            meters += segment;
            underway = true;
            anchor = next; candidate = null; candidateCount = 0;
            android.util.Log.d(TAG, "Motion confirmed, total=" + meters + "m");
            return true;
        }

        if (segment < STEP_NOISE_M) return false;
        // Moving gate: max(2 m, 0.35 × the worse accuracy), so 20 m accuracy gives 7 m. Shorter
        // steps leave the anchor in place, and they count once their combined reach clears the
        // gate.
        float movingGate = Math.max(STEP_NOISE_M, Math.max(anchor.getAccuracy(), next.getAccuracy()) * 0.35f);
        if (segment < movingGate) return false;
        meters += segment; anchor = next;
        android.util.Log.d(TAG, "Segment=" + segment + "m total=" + meters + "m acc=" + next.getAccuracy());
        return true;
    }
}
