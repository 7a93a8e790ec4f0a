/*
 * Not a test: the start that runs the app under Robolectric from a trip file, playing the phone's
 * part (permission, GPS provider, clock, touches, lifecycle). Run it as
 * mvn -B test -Dtest=Drive -Dtrip=FILE [-Dshot=PNG]; the README gives the file's lines.
 */
package bg.pelranex.speedometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets gauge.draw render real pixels for the saved screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Drive {
    @Test public void drive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and a running GPS provider are set before the activity is built, so its first
        // start finds them ready.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GaugeView gauge = MainActivityTest.gaugeOf(controller.get());
        // Fix lines give their time in seconds after this moment on the shadow clock.
        long start = SystemClock.elapsedRealtime();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("trip")))) {
            // A blank line splits to a single empty word and is skipped, as is any line whose
            // first word starts with "#".
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            switch (w[0]) {
                // Waits are given in seconds and run the main looper for that many milliseconds.
                case "wait": MainActivityTest.idle(Math.round(Double.parseDouble(w[1]) * 1000)); break;
                case "tap": case "hold":
                    // A 50 ms press is a tap. A 1000 ms press is long enough for the gauge's
                    // detector to fire its long press, which runs the full reset.
                    MainActivityTest.touch(gauge, Float.parseFloat(w[1]), Float.parseFloat(w[2]), w[0].equals("tap") ? 50 : 1000);
                    break;
                case "pause": controller.pause(); break;
                case "resume": controller.resume(); break;
                // Any word other than "on" turns the provider off.
                case "gps": shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, w[1].equals("on")); break;
                default:
                    // Any other line is a fix: seconds, latitude, longitude, speed in m/s and
                    // accuracy in metres. The clock idles until the line's time; a line whose time
                    // has already passed is sent at once, because idle treats negative waits as
                    // zero. For example, "1.5 …" is sent 1500 ms after start.
                    MainActivityTest.idle(start + Math.round(Double.parseDouble(w[0]) * 1000) - SystemClock.elapsedRealtime());
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(w[1]));
                    fix.setLongitude(Double.parseDouble(w[2]));
                    fix.setSpeed(Float.parseFloat(w[3]));
                    fix.setAccuracy(Float.parseFloat(w[4]));
                    fix.setTime(System.currentTimeMillis());
                    // The elapsed-realtime stamp comes from the shadow clock, so it agrees with
                    // the time the app measures its fixes against.
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(lm).simulateLocation(fix);
            }
            // Runs whatever the line queued on the main looper, so the printed state already
            // reflects it.
            MainActivityTest.idle(0);
            // Prints one line per command with the gauge's fields and the window brightness. A
            // missing raw speed prints as NaN.
            System.out.println(String.format(Locale.ROOT,
                    "%-30s speed=%.1f max=%.1f trip=%.2fkm raw=%.1f status=\"%s\" active=%b light=%d%% window=%.2f",
                    line.trim(), gauge.speedKmh, gauge.maxKmh, gauge.tripMeters / 1000d, gauge.rawGnssKmh,
                    gauge.status, gauge.active, gauge.lightLevel, controller.get().getWindow().getAttributes().screenBrightness));
        }
        // After the last line, the gauge is rendered at its current size. The PNG goes to the
        // "shot" property, or to target/drive.png by default, and the stream is closed even if
        // writing fails.
        Bitmap shot = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(shot));
        String path = System.getProperty("shot", "target/drive.png");
        try (FileOutputStream out = new FileOutputStream(path)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen saved to " + path);
    }
}
