/*
 * Drives MainActivity under Robolectric and checks it through the shadows of the audio and
 * location services. start() builds and sets up the activity, optionally after granting fine
 * location, and fix() feeds one GPS fix and then advances the main looper in 16 ms frames so that
 * the activity's arc animations and volume changes run. The dialog helpers act on the latest
 * MaterialDialog shown, so each must follow the tap that opened its dialog. Several tests read
 * package-visible fields of the activity, such as series indices, limits and views.
 */
package com.jaltetec.musicspeed;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The music stream volume read here is the value the activity sets; the tests count it in
     * steps of 15.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /**
     * With granted false the activity starts without location permission and asks for it; each
     * test gets a fresh Robolectric application, so grants do not carry over between tests.
     */
    private ActivityController<MainActivity> start(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(LOCATION);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void fix(float speed, long thenMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // A negative speed leaves the fix without a speed, which aFixWithoutSpeedChangesNothing
        // uses to check that such fixes are ignored.
        if (speed >= 0) {
            location.setSpeed(speed);
        }
        locations.simulateLocation(location);
        // Each 16 ms step is one display frame, so queued animation frames run in turn; thenMillis
        // 4100 gives 257 steps, or 4112 ms.
        for (long frame = 0; frame < thenMillis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Works on the latest dialog, so it must follow the tap or accept that showed the dialog to be
     * filled.
     */
    private static MaterialDialog enter(String value) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(value);
        return dialog;
    }

    /**
     * The text color shows whether the dialog's check accepts the value, and the bounds test
     * compares it with the valid and invalid colors.
     */
    private static int enterColor(String value) {
        return enter(value).getInputEditText().getCurrentTextColor();
    }

    private static void accept(String value) {
        enter(value).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void startShowsTheGaugeTheUnitThePresetsAndTheAllowButton() {
        MainActivity activity = start(false).get();
        // Two placeholder rings come first, then the music arc and the speed arc.
        assertEquals(2, activity.musicSeriesIndex);
        assertEquals(3, activity.speedSeriesIndex);
        assertEquals("KM/H", activity.mTextViewSpeedUnit.getText().toString().trim());
        Menu menu = activity.mBottomNavigation.getMenu();
        int[] presets = {R.id.action_preset_vehicle, R.id.action_preset_bike, R.id.action_preset_running,
                R.id.action_preset_custom};
        for (int i = 0; i < presets.length; i++) {
            assertEquals(presets[i], menu.getItem(i).getItemId());
        }
        // Without permission, the button that asks for it stays visible.
        assertEquals(View.VISIBLE, activity.mButtonAllowGps.getVisibility());
    }

    @Test
    public void onboardingOpensOnTheFirstStartOnly() {
        // The first start, stopped but not destroyed, must have started the onboarding;
        // getNextStartedActivity removes that intent, so the null below means the second start in
        // the same application started nothing.
        start(true).pause().stop();
        assertEquals(PaperOnboardingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        start(true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void permissionRefusedThenAskedAgainThroughTheRationaleAndGranted() {
        MainActivity activity = start(false).get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LOCATION, first.requestedPermissions[0]);
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial dims the gauge to ARC_ALPHA_DISABLED and keeps the allow button on screen.
        assertEquals(MainActivity.ARC_ALPHA_DISABLED, activity.mArcProgress.getAlpha(), 0);
        assertEquals(View.VISIBLE, activity.mButtonAllowGps.getVisibility());

        // With the rationale turned on, the allow button first shows an explanation dialog whose
        // positive button asks again; the looper is idled so that work posted by that click runs
        // before the request is read.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        activity.mButtonAllowGps.performClick();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        // A different request object proves that a second request was made.
        assertNotSame(first, second);

        // Granting in the application as well makes any later permission check by the activity
        // agree with the granted result.
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.ARC_ALPHA_ENABLED, activity.mArcProgress.getAlpha(), 0);
        assertEquals(View.INVISIBLE, activity.mButtonAllowGps.getVisibility());
        // Once permission is granted, the activity itself is registered on both the GPS and the
        // network provider.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(activity));
    }

    @Test
    public void speedSetsTheSpeedTextAndTheMusicVolume() {
        MainActivity activity = start(true).get();
        // 10 m/s = 36 km/h, 40 % of the vehicle preset's 90 km/h: round(40 / (100 / 15)) = 6 steps.
        fix(10, 4100);
        assertEquals("36", activity.mTextViewSpeedValue.getText().toString().trim());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aFixWithoutSpeedChangesNothing() {
        MainActivity activity = start(true).get();
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The speed text stays at its starting 0 and the volume stays where it was.
        fix(-1, 4100);
        assertEquals("0", activity.mTextViewSpeedValue.getText().toString().trim());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void musicTargetsAreDroppedWhileARampRunsAndNeverGoBelowTheFloor() {
        MainActivity activity = start(true).get();
        // Animation frames then run only as the clock is advanced, so that the ramp can be seen partway.
        ShadowChoreographer.setPaused(true);
        fix(10, 1000);
        // A quarter into the ramp the arc is below the 20 % floor, which is 3 of 15 steps.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // This fix arrives while the first ramp is still running, so its volume target is dropped:
        // after 3100 ms more the first ramp has ended at 6 steps, although 25 m/s is already shown
        // as 90 km/h.
        fix(25, 3100);
        assertEquals("90", activity.mTextViewSpeedValue.getText().toString().trim());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A repeated fix after the ramp has ended is taken: 90 km/h is 100 % of the preset, which
        // is 15 of 15 steps.
        fix(25, 4100);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void unitToggleSwitchesKmhAndMphAndTheShownSpeed() {
        MainActivity activity = start(true).get();
        tap(activity, R.id.tv_speed_unit);
        assertEquals("MPH", activity.mTextViewSpeedUnit.getText().toString().trim());
        // 22 MPH is still 40 % of the vehicle preset's 90 km/h: 6 of 15 steps.
        fix(10, 4100);
        // 10 m/s is 22.37 MPH, and the screen shows it as 22.
        assertEquals("22", activity.mTextViewSpeedValue.getText().toString().trim());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(activity, R.id.tv_speed_unit);
        assertEquals("KM/H", activity.mTextViewSpeedUnit.getText().toString().trim());
    }

    @Test
    public void presetsSetTheLimitsInTheShownUnit() {
        MainActivity activity = start(true).get();
        tap(activity, R.id.action_preset_bike);
        // The bike preset sets a 30 km/h top speed and a 30 % volume floor.
        assertEquals(30, activity.maxSpeed, 0);
        assertEquals(30, activity.minVolume, 0);
        assertEquals("Max speed: 30 KM/H\nMin volume: 30%", ShadowToast.getTextOfLatestToast());

        tap(activity, R.id.tv_speed_unit);
        tap(activity, R.id.action_preset_vehicle);
        // Presets are kept in km/h and converted while MPH is shown: 90 × 0.621371 = 55.92, shown
        // in the toast as 56.
        assertEquals(90 * 0.621371, activity.maxSpeed, 0.001);
        assertEquals("Max speed: 56 MPH\nMin volume: 20%", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customPresetAsksForSpeedThenVolumeAndIsRestoredWithoutDialogs() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        tap(activity, R.id.action_preset_custom);
        assertEquals(activity.getString(R.string.touch_to_customize), ShadowToast.getTextOfLatestToast());
        assertEquals(90, activity.maxSpeed, 0);
        assertNull(ShadowDialog.getLatestDialog());

        // Restored with no custom values yet, Custom keeps the limits, and a tap opens the dialogs.
        controller.pause().stop().destroy();
        controller = start(true);
        activity = controller.get();
        assertEquals(90, activity.maxSpeed, 0);
        assertEquals(20, activity.minVolume, 0);

        // Tapping Custom again, once it is selected, opens the speed dialog, and accepting that
        // opens the volume dialog.
        tap(activity, R.id.action_preset_custom);
        accept("120");
        accept("40");
        assertEquals(120, activity.maxSpeed, 0);
        assertEquals(40, activity.minVolume, 0);

        controller.pause().stop().destroy();
        // Cleared so that getLatestDialog can only find a dialog shown by the restarted activity.
        ShadowDialog.reset();
        MainActivity restarted = start(true).get();
        // The restart keeps Custom selected and applies its saved values directly.
        assertEquals(R.id.action_preset_custom, restarted.mBottomNavigation.getSelectedItemId());
        assertEquals(120, restarted.maxSpeed, 0);
        assertEquals(40, restarted.minVolume, 0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void customInputsAreCheckedAgainstTheirBounds() {
        MainActivity activity = start(true).get();
        tap(activity, R.id.action_preset_custom);
        // The first tap only selects Custom; the second opens the speed dialog.
        tap(activity, R.id.action_preset_custom);
        int valid = activity.getResources().getColor(android.R.color.darker_gray);
        int invalid = activity.getResources().getColor(R.color.colorInvalidInput);
        // The speed bounds are 5 to 250 inclusive, since 5 passes while 4 and 251 fail.
        assertEquals(valid, enterColor("5"));
        assertEquals(invalid, enterColor("4"));
        assertEquals(invalid, enterColor("251"));

        MaterialDialog speedDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // An empty entry is refused with a toast, and the speed dialog is shown again as a new
        // dialog.
        accept("");
        assertEquals(activity.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
        assertNotSame(speedDialog, ShadowDialog.getLatestDialog());
        accept("250");

        // The volume bounds are 0 to 90 inclusive.
        assertEquals(valid, enterColor("0"));
        assertEquals(invalid, enterColor("91"));
        MaterialDialog volumeDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Accepting the out-of-range 91 reopens the volume dialog instead of taking the value.
        accept("91");
        assertNotSame(volumeDialog, ShadowDialog.getLatestDialog());
        accept("90");
        assertEquals(250, activity.maxSpeed, 0);
        assertEquals(90, activity.minVolume, 0);
    }

    @Test
    public void destroyStopsTheLocationUpdates() {
        ActivityController<MainActivity> controller = start(true);
        // The call with no argument gathers the listeners of every provider.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
