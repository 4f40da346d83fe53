/*
 * Uses JUnit only as an entry point: one test method starts the activity, answers its own location
 * request with a grant, then replays each listed speed as a GPS fix and prints what the screen and
 * the music stream show. State carries over from one fix to the next, so each line reflects the
 * fixes before it.
 */
package com.jaltetec.musicspeed;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric is the app's Android host here. It launches MainActivity as the
 * launcher does, answers the location request as the user's Allow would, feeds the speeds in
 * -Dspeeds (m/s, comma separated) as GPS fixes, and prints what the screen shows after each.
 * Run it with: mvn -B test -Dtest=MusicSpeedStart -Dspeeds=5,10,25
 */
@RunWith(RobolectricTestRunner.class)
public class MusicSpeedStart {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent gives the activity the same intent a launcher start would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Reads the request made during setup so that the answer carries its request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Taken after setup, so only toasts shown during a fix are printed.
        int toasts = ShadowToast.shownToastCount();
        // Splits on commas with any surrounding spaces and uses 5,10,25 when -Dspeeds is absent;
        // an entry that is not a number, including an empty one, makes parseFloat throw and ends
        // the run.
        for (String speed : System.getProperty("speeds", "5,10,25").trim().split("\\s*,\\s*")) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setSpeed(Float.parseFloat(speed));
            locations.simulateLocation(fix);
            // 4100 ms lets the volume ramp finish before the values are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
            System.out.println(speed + " m/s: " + text(activity, R.id.tv_speed_value) + " "
                    + text(activity, R.id.tv_speed_unit) + ", music volume "
                    + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " of "
                    + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    + (ShadowToast.shownToastCount() > toasts ? ", toast: " + ShadowToast.getTextOfLatestToast() : ""));
            toasts = ShadowToast.shownToastCount();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }
}
