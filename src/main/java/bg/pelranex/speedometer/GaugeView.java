/*
 * Draws the speedometer on a Canvas, sized from the view's own width and height: the logo, the
 * GPS status with its icon, a dial from 0 to 160 km/h with a needle and the speed in digits, the
 * car icon and the raw GNSS speed, and three buttons along the bottom for the maximum, the trip
 * and the brightness. A tap on a button runs its Runnable; a long press anywhere runs the full
 * reset. Every setter redraws.
 */
package bg.pelranex.speedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * State fields are written by the setters (tests and Drive read them directly) and read only by
 * onDraw. The button rectangles are computed once per size change, so drawing in onDraw and
 * hit-testing in onSingleTapUp always use the same geometry.
 */
final class GaugeView extends View {
    /**
     * Top of the scale. Labels step by 20, giving nine of them from 0 to 160, and the needle is
     * clamped to this value.
     */
    private static final float DIAL_MAX_KMH = 160f;

    /**
     * One Paint is shared by all drawing. Each helper sets the style, colour and size it needs
     * before drawing, so a step that relies on an earlier setting must come after it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dial = new RectF();
    /**
     * Hit boxes for the three bottom buttons. They are separated by two pads, so a tap in a gap,
     * or anywhere outside them, matches no button.
     */
    private final RectF maxButton = new RectF();
    private final RectF tripButton = new RectF();
    private final RectF lightButton = new RectF();
    private final GestureDetector gestures;
    private final Drawable logo, gpsGreen, gpsGray, carPink, carGray;
    // What the screen shows; package-private so that the tests and Drive can read it.
    float speedKmh;
    float maxKmh;
    /**
     * NaN means no raw GNSS speed is known; onDraw shows it as a dash instead of a number.
     */
    float rawGnssKmh = Float.NaN;
    double tripMeters;
    String status = "";
    boolean active;
    int lightLevel;
    /**
     * Any of these may be null. The tap and long-press handlers check for null before running one.
     */
    private Runnable onReset, onTripReset, onLight, onFullReset;

    GaugeView(Context context) {
        super(context);
        logo = context.getDrawable(R.drawable.pelranex_logo);
        gpsGreen = context.getDrawable(R.drawable.gps_green);
        gpsGray = context.getDrawable(R.drawable.gps_gray);
        carPink = context.getDrawable(R.drawable.car_pink);
        carGray = context.getDrawable(R.drawable.car_gray);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true for the down event makes the detector's onTouchEvent report the
            // gesture as handled, so the view keeps receiving the rest of it. Without this, no tap
            // or long press would ever be recognised.
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                float x = e.getX(), y = e.getY();
                // Example for a 320 px wide view (third ≈ 106.7, pad 6.4): max spans x 6.4–100.3,
                // trip 113.1–206.9 and light 219.7–313.6. A tap at x 53 resets the maximum, at 160
                // the trip and at 267 it steps the brightness.
                Runnable action = maxButton.contains(x, y) ? onReset : tripButton.contains(x, y) ? onTripReset
                        : lightButton.contains(x, y) ? onLight : null;
                if (action != null) action.run();
                // The tap counts as consumed even when it hit no button.
                return true;
            }

            // Fires while the finger is still down, from anywhere on the view, including over a
            // button. The detector then delivers no single tap on release, so only the full reset
            // runs.
            @Override public void onLongPress(MotionEvent e) { if (onFullReset != null) onFullReset.run(); }
        });
    }

    /**
     * Each data setter stores its value and calls invalidate(). Several calls before the next
     * frame still produce a single onDraw.
     */
    void setSpeedKmh(float kmh) { speedKmh = kmh; invalidate(); }

    void setMaxKmh(float kmh) { maxKmh = kmh; invalidate(); }

    void setTripMeters(double meters) { tripMeters = meters; invalidate(); }

    void setRawGnssKmh(float kmh) { rawGnssKmh = kmh; invalidate(); }

    void setStatus(String text, boolean gpsActive) { status = text; active = gpsActive; invalidate(); }

    void setLightLevel(int percent) { lightLevel = percent; invalidate(); }

    /**
     * The callback setters do not redraw, because nothing visible changes.
     */
    void setOnReset(Runnable r) { onReset = r; }

    void setOnTripReset(Runnable r) { onTripReset = r; }

    void setOnLight(Runnable r) { onLight = r; }

    void setOnFullReset(Runnable r) { onFullReset = r; }

    /**
     * Clears only the needle and digits; the maximum, trip, raw speed, status and light level keep
     * their values.
     */
    void resetPresentation() { speedKmh = 0f; invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent e) { return gestures.onTouchEvent(e); }

    /**
     * The radius fits both limits: 42% of the width and 25% of the height. For 320×480, r =
     * min(134.4, 120) = 120, giving a dial box of x 40–280 and y 96–336 centred at y 216. The
     * buttons take 82–97% of the height (393.6–465.6), so the y of 420 used by the tests lands on
     * them.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float r = Math.min(w * 0.42f, h * 0.25f);
        dial.set(w / 2f - r, h * 0.45f - r, w / 2f + r, h * 0.45f + r);
        float third = w / 3f, pad = w * 0.02f;
        maxButton.set(pad, h * 0.82f, third - pad, h * 0.97f);
        tripButton.set(third + pad, h * 0.82f, 2 * third - pad, h * 0.97f);
        lightButton.set(2 * third + pad, h * 0.82f, w - pad, h * 0.97f);
    }

    @Override protected void onDraw(Canvas c) {
        // Centre and radius come from the dial box set in onSizeChanged, not from the current
        // width.
        float w = getWidth(), h = getHeight(), cx = dial.centerX(), cy = dial.centerY(), r = dial.width() / 2f;
        c.drawColor(Color.BLACK);
        // The logo's width and height both scale with the view height, so its aspect ratio stays
        // fixed on any screen width.
        icon(c, logo, w / 2f - h * 0.08f, h * 0.01f, w / 2f + h * 0.08f, h * 0.07f);
        icon(c, active ? gpsGreen : gpsGray, w * 0.04f, h * 0.09f, w * 0.04f + h * 0.05f, h * 0.14f);
        // The text starts 0.02·w to the right of the GPS icon's right edge, and its baseline sits
        // near the icon's bottom.
        text(c, status, w * 0.06f + h * 0.05f, h * 0.13f, h * 0.04f, active ? Color.WHITE : Color.LTGRAY, Paint.Align.LEFT);

        // text() leaves the paint in FILL, so STROKE must be set here. The arc is a grey 270°
        // track starting at 135°, and this stroke width is also used for the needle line.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.05f);
        paint.setColor(Color.DKGRAY);
        c.drawArc(dial, 135f, 270f, false, paint);
        for (int kmh = 0; kmh <= DIAL_MAX_KMH; kmh += 20) {
            double a = dialAngle(kmh);
            // Labels sit at 78% of the radius. The extra r·0.05 moves each baseline down so the
            // digits look centred on that point.
            text(c, String.valueOf(kmh), cx + (float) Math.cos(a) * r * 0.78f,
                    cy + (float) Math.sin(a) * r * 0.78f + r * 0.05f, r * 0.13f, Color.GRAY, Paint.Align.CENTER);
        }
        // Clamping pins the needle at 0 or 160 for speeds outside the scale; the digits below
        // still print the rounded unclamped speed (180 shows "180" with the needle at 160).
        // Example: 80 km/h maps to 135 + 135 = 270°, which on a y-down canvas points straight up.
        double needle = dialAngle(Math.max(0f, Math.min(speedKmh, DIAL_MAX_KMH)));
        paint.setColor(Color.RED);
        c.drawLine(cx, cy, cx + (float) Math.cos(needle) * r * 0.9f, cy + (float) Math.sin(needle) * r * 0.9f, paint);
        // The hub circle needs FILL after the stroked needle line.
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, r * 0.07f, paint);
        text(c, String.valueOf(Math.round(speedKmh)), cx, cy + r * 0.62f, r * 0.4f, Color.WHITE, Paint.Align.CENTER);
        text(c, "км/ч", cx, cy + r * 0.85f, r * 0.14f, Color.LTGRAY, Paint.Align.CENTER);

        float row = h * 0.74f;
        // The car icon is pink only while the displayed speed is above zero.
        icon(c, speedKmh > 0f ? carPink : carGray, w * 0.04f, row, w * 0.04f + h * 0.1f, row + h * 0.05f);
        // Locale.ROOT keeps a decimal point whatever the device's locale; a value of 35.95 prints
        // as "36.0".
        String raw = Float.isNaN(rawGnssKmh) ? "—" : String.format(Locale.ROOT, "%.1f", rawGnssKmh);
        text(c, "GNSS " + raw + " км/ч", w * 0.96f, row + h * 0.04f, h * 0.035f, Color.LTGRAY, Paint.Align.RIGHT);

        button(c, maxButton, "Макс", Math.round(maxKmh) + " км/ч");
        // Metres are shown as kilometres with two decimals: 1500 m prints as "1.50 км".
        button(c, tripButton, "Път", String.format(Locale.ROOT, "%.2f км", tripMeters / 1000d));
        button(c, lightButton, "Яркост", lightLevel + " %");
    }

    /** The dial's 270° arc opens downward: 0 km/h lies at 135°, 160 km/h at 45°. */
    private static double dialAngle(float kmh) { return Math.toRadians(135f + 270f * kmh / DIAL_MAX_KMH); }

    /**
     * setBounds truncates to whole pixels and stretches the drawable to the box. Each call
     * overwrites the drawable's earlier bounds.
     */
    private static void icon(Canvas c, Drawable d, float left, float top, float right, float bottom) {
        d.setBounds((int) left, (int) top, (int) right, (int) bottom);
        d.draw(c);
    }

    /**
     * Sets every property it uses because the paint is shared; y is the text baseline, not its
     * top.
     */
    private void text(Canvas c, String s, float x, float y, float size, int color, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        c.drawText(s, x, y, paint);
    }

    private void button(Canvas c, RectF box, String label, String value) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF303030);
        // The corner radius is 15% of the box height. The label and value baselines follow at 38%
        // and 78% of the height.
        c.drawRoundRect(box, box.height() * 0.15f, box.height() * 0.15f, paint);
        text(c, label, box.centerX(), box.top + box.height() * 0.38f, box.height() * 0.22f, Color.LTGRAY, Paint.Align.CENTER);
        text(c, value, box.centerX(), box.top + box.height() * 0.78f, box.height() * 0.26f, Color.WHITE, Paint.Align.CENTER);
    }
}
