/*
 * Turns GPS speed into music volume. Each location fix's speed, in the displayed unit, is divided
 * by a maximum speed to give a volume percent that is raised to at least a minimum percent, and
 * both values are animated on two arcs of a DecoView. The music arc's animation listener writes
 * every intermediate position to the music stream, so volume ramps toward its target instead of
 * jumping, while the speed arc's listener updates the speed text. The limits come from a
 * bottom-navigation preset or from custom values entered in a two-step dialog, and the preset and
 * custom values are saved on stop and restored on create. Location updates start only once fine
 * location permission is granted, and the arcs stay dimmed with a retry button while it is
 * missing.
 */
package com.jaltetec.musicspeed;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

public class MainActivity extends AppCompatActivity implements LocationListener {

    @BindView(R.id.arc_progress)
    DecoView mArcProgress;
    @BindView(R.id.tv_speed_value)
    TextView mTextViewSpeedValue;
    @BindView(R.id.tv_speed_unit)
    TextView mTextViewSpeedUnit;
    @BindView(R.id.bottom_navigation_main)
    BottomNavigationView mBottomNavigation;
    @BindView(R.id.btn_request_permission)
    Button mButtonAllowGps;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to this
     * activity's location permission request.
     */
    static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    static final String CUSTOMIZATION_OPTION_SPEED = "speed";
    static final String CUSTOMIZATION_OPTION_VOLUME = "volume";
    /**
     * Accepted custom ranges, inclusive, checked by validateCustomDialogInput and shown in the
     * dialog text; the volume bounds are percents.
     */
    static final float INPUT_MAX_SPEED = 250;
    static final float INPUT_MIN_SPEED = 5;
    static final float INPUT_MIN_VOLUME = 0;
    static final float INPUT_MAX_VOLUME = 90;
    static final String SPEED_UNIT_MPH = "MPH";
    static final String SPEED_UNIT_KMH = "KM/H";
    /**
     * Preset codes are stored in preferences and are also used as positions in the bottom
     * navigation menu when restoring, so they must follow the menu's item order.
     */
    static final int PREFERENCE_KEY_PRESET_VEHICLE = 0;
    static final int PREFERENCE_KEY_PRESET_BIKE = 1;
    static final int PREFERENCE_KEY_PRESET_RUNNING = 2;
    static final int PREFERENCE_KEY_PRESET_CUSTOM = 3;
    /**
     * Location speeds are in metres per second; the first two turn them into miles or kilometres
     * per hour, e.g. 25 m/s gives 90 km/h or about 55.9 MPH. The third converts km/h limits to
     * MPH.
     */
    static final double SPEED_MULTIPLIER_MPH = 2.23693629;
    static final double SPEED_MULTIPLIER_KMH = 3.6;
    static final double SPEED_MULTIPLIER_KMH_TO_MPH = 0.621371;

    /**
     * Sizes in dp, converted with dipToPixels; the inset separates the inner speed ring from the
     * outer music ring.
     */
    static final float ARC_INSET = 55f;
    static final float ARC_LINE_WIDTH = 50f;
    static final float ARC_ALPHA_ENABLED = 1f;
    static final float ARC_ALPHA_DISABLED = 0.3f;

    static final String PREFERENCE_KEY_PRESET = "preferred_preset";
    static final String PREFERENCE_KEY_CUSTOM_MAX_SPEED = "preferred_custom_max_speed";
    static final String PREFERENCE_KEY_CUSTOM_MIN_VOLUME = "preferred_custom_min_volume";
    static final String PREFERENCE_KEY_FIRST_TIME = "first_time_use";

    private LocationManager locationManager;
    private AudioManager audioManager;
    /**
     * Indices returned by DecoView.addSeries, used to direct animation events at the music or the
     * speed arc.
     */
    int musicSeriesIndex, speedSeriesIndex;

    SharedPreferences sharedPreferences;

    /**
     * -1 marks a custom value never entered; changeLimits ignores any pair containing it.
     */
    private float customMaxSpeed = -1;
    private float customMinVolume = -1;
    /**
     * Set when the speed dialog is opened from customize, so confirming the speed chains straight
     * into the volume dialog.
     */
    private boolean shouldShowMinVolumeDialog = false;

    boolean firstTimeUse = false;
    private int selectedPreset = PREFERENCE_KEY_PRESET_VEHICLE;
    /**
     * Speed, in the displayed unit, that maps to 100% volume and full arcs; minVolume is the
     * volume floor in percent.
     */
    float maxSpeed = 90;
    float minVolume = 20;

    /**
     * Not written to preferences, so each launch starts in KM/H.
     */
    String speedUnit = SPEED_UNIT_KMH;
    float oldSpeed = 0;
    float currentSpeed = 0, deviceMaxVolume = 0, currentMusicVolume = 0;

    /**
     * True while a music arc animation runs; changeArcValue drops new music targets until it
     * clears.
     */
    boolean volumeChangeLocked = false;

    /**
     * Views must be bound first because startUpdatingLocation already toggles the arc alpha and
     * the retry button. The audio manager is set up before the arcs, whose music listener calls
     * setMusicVolume. Preferences load last, restoring the preset and its limits, and onboarding
     * opens only while the first-run flag has not been saved as false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        startUpdatingLocation();
        setupAudioManager();
        setupArcProgress();
        loadSharedPreferences();

        mTextViewSpeedUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // maxSpeed is kept in the shown unit, so it is converted with it.
                if (speedUnit.equals(SPEED_UNIT_KMH)) {
                    speedUnit = SPEED_UNIT_MPH;
                    maxSpeed = (float) (maxSpeed * SPEED_MULTIPLIER_KMH_TO_MPH);
                } else {
                    speedUnit = SPEED_UNIT_KMH;
                    maxSpeed = (float) (maxSpeed / SPEED_MULTIPLIER_KMH_TO_MPH);
                }
                mTextViewSpeedUnit.setText("\n" + speedUnit);
            }
        });

        // Manual taps pass calledAutomatically false, so tapping Custom may open the customization
        // dialogs.
        mBottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                selectBottomNavigationItem(item.getItemId(), false);
                return true;
            }
        });

        // Reruns the permission check and, if permission is granted, registers for updates.
        mButtonAllowGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdatingLocation();
            }
        });

        if (firstTimeUse) {
            Intent myIntent = new Intent(this, PaperOnboardingActivity.class);
            this.startActivity(myIntent);
        }

    }

    /**
     * Fixed presets give limits in km/h: vehicle 90 with a 20% floor, bike 30 with 30%, running 15
     * with 30%. Custom uses the saved values, which changeLimits ignores while either is still -1.
     * previousPreset is captured before the switch so customize can tell whether Custom was
     * already selected.
     */
    private void selectBottomNavigationItem(int itemId, boolean calledAutomatically) {
        int previousPreset = selectedPreset;
        switch (itemId) {
            case R.id.action_preset_vehicle:
                selectedPreset = PREFERENCE_KEY_PRESET_VEHICLE;
                changeLimits(90, 20);
                break;
            case R.id.action_preset_bike:
                selectedPreset = PREFERENCE_KEY_PRESET_BIKE;
                changeLimits(30, 30);
                break;
            case R.id.action_preset_running:
                selectedPreset = PREFERENCE_KEY_PRESET_RUNNING;
                changeLimits(15, 30);
                break;
            case R.id.action_preset_custom:
                selectedPreset = PREFERENCE_KEY_PRESET_CUSTOM;
                changeLimits(customMaxSpeed, customMinVolume);
                // Restoring from preferences passes true, so no dialog or hint toast appears at
                // startup.
                if (!calledAutomatically)
                    customize(previousPreset);
                break;
        }
    }

    /**
     * Saving on every stop also clears the first-run flag, so onboarding opens only until the
     * activity first stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveSharedPreferences();
    }

    private void loadSharedPreferences() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        firstTimeUse = sharedPreferences.getBoolean(PREFERENCE_KEY_FIRST_TIME, true);

        // Defaults are the -1 field values, so absent keys keep the sentinel.
        customMaxSpeed = sharedPreferences.getFloat(PREFERENCE_KEY_CUSTOM_MAX_SPEED, customMaxSpeed);
        customMinVolume = sharedPreferences.getFloat(PREFERENCE_KEY_CUSTOM_MIN_VOLUME, customMinVolume);

        if (sharedPreferences.contains(PREFERENCE_KEY_PRESET)) {
            selectedPreset = sharedPreferences.getInt(PREFERENCE_KEY_PRESET, PREFERENCE_KEY_PRESET_VEHICLE);

            // The stored preset is used as a menu position; the matching item view is clicked to
            // highlight it, and its limits are applied with calledAutomatically true.
            for (int i = 0; i < mBottomNavigation.getMenu().size(); i++) {
                final MenuItem item = mBottomNavigation.getMenu().getItem(i);
                if (i == selectedPreset) {
                    mBottomNavigation.findViewById(item.getItemId()).performClick();
                    selectBottomNavigationItem(item.getItemId(), true);
                }
            }

            // Custom limits, once both were entered, are assigned directly here. This overrides
            // whatever changeLimits set for this preset; -1 keeps the current limits as it does there.
            if (selectedPreset == PREFERENCE_KEY_PRESET_CUSTOM && customMaxSpeed != -1 && customMinVolume != -1) {
                maxSpeed = customMaxSpeed;
                minVolume = customMinVolume;
            }
        }
    }

    private void saveSharedPreferences() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_FIRST_TIME, false);
        editor.putInt(PREFERENCE_KEY_PRESET, selectedPreset);
        editor.putFloat(PREFERENCE_KEY_CUSTOM_MAX_SPEED, customMaxSpeed);
        editor.putFloat(PREFERENCE_KEY_CUSTOM_MIN_VOLUME, customMinVolume);
        // commit writes synchronously, so the values are stored before onStop returns.
        editor.commit();
    }

    private void setupAudioManager() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Step count of the music stream, which setMusicVolume uses to turn percents into steps.
        deviceMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void setMusicVolume(float newValue) {
        if (audioManager != null) {
            // Volume arrives as a percent (0-100) and is mapped to device steps. With 15 steps,
            // percentPerStep is 6.67, so 50% becomes round(7.5) = 8 steps and a 20% floor becomes 3
            // steps. The device value is never set below the floor's step count.
            float percentPerStep = 100 / deviceMaxVolume;
            int newVolumeDevice = Math.round(newValue / percentPerStep);
            int minVolumeDevice = Math.round(minVolume / percentPerStep);
            // currentMusicVolume keeps the clamped percent, e.g. 12 with a 20 floor becomes 20.
            currentMusicVolume = (newValue <= minVolume) ? minVolume : newValue;
            int volumeToSet = (newVolumeDevice <= minVolumeDevice) ? minVolumeDevice : newVolumeDevice;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToSet, 0);
        }
    }

    /**
     * A first tap on Custom only applies the stored values and shows a hint; a second tap while
     * Custom is already selected opens the speed dialog and flags the volume dialog to follow.
     */
    private void customize(int previousPreset) {
        if (previousPreset == PREFERENCE_KEY_PRESET_CUSTOM) {
            showCustomizationDialog(CUSTOMIZATION_OPTION_SPEED);
            // Setting the flag after show is enough, because show does not wait for the user and
            // the positive callback reads the flag later.
            shouldShowMinVolumeDialog = true;
        } else {
            Toast.makeText(this, getString(R.string.touch_to_customize), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a numeric input dialog for one option, with the accepted range appended to its
     * message.
     */
    private void showCustomizationDialog(final String option) {
        String startMessage = "";
        String endMessage = "";

        if (option.equals(CUSTOMIZATION_OPTION_SPEED)) {
            startMessage = getString(R.string.custom_dialog_message);
            endMessage = " (" + speedUnit + ")\n" + INPUT_MIN_SPEED + " - " + INPUT_MAX_SPEED;
        } else if (option.equals(CUSTOMIZATION_OPTION_VOLUME)) {
            startMessage = getString(R.string.custom_dialog_volume_message);
            endMessage = "\n" + INPUT_MIN_VOLUME + " - " + INPUT_MAX_VOLUME;
        }

        MaterialDialog.Builder dialogBuilder = new MaterialDialog
                .Builder(MainActivity.this)
                .title(getString(R.string.custom))
                .content(startMessage + endMessage)
                .positiveText(getString(R.string.ok))
                .negativeText(getString(R.string.cancel))
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .alwaysCallInputCallback();

        // With alwaysCallInputCallback this runs on every edit, recolouring the text gray when
        // valid and in the invalid colour otherwise.
        dialogBuilder.input(null, null, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                if (validateCustomDialogInput(dialog, option)) {
                    dialog.getInputEditText().setTextColor(ContextCompat.getColor(dialog.getContext(), android.R.color.darker_gray));
                } else {
                    dialog.getInputEditText().setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.colorInvalidInput));
                }
            }
        });

        // A confirmed speed is only stored; limits change when the volume is confirmed, which
        // passes both custom values to changeLimits. Invalid input shows a toast and reopens the
        // same dialog, and shouldShowMinVolumeDialog stays set, so the volume step still follows a
        // corrected speed.
        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (validateCustomDialogInput(dialog, option)) {
                    EditText inputEt = dialog.getInputEditText();
                    String valueStr = inputEt.getText().toString();
                    if (!valueStr.isEmpty()) {
                        if (option.equals(CUSTOMIZATION_OPTION_SPEED)) {
                            customMaxSpeed = Float.parseFloat(valueStr);

                            if (shouldShowMinVolumeDialog) {
                                showCustomizationDialog(CUSTOMIZATION_OPTION_VOLUME);
                                shouldShowMinVolumeDialog = false;
                            }
                        } else if (option.equals(CUSTOMIZATION_OPTION_VOLUME)) {
                            customMinVolume = Float.parseFloat(valueStr);
                            changeLimits(customMaxSpeed, customMinVolume);
                        }
                    }
                } else {
                    Toast.makeText(dialog.getContext(), R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    showCustomizationDialog(option);
                }
            }
        });

        MaterialDialog materialDialog = dialogBuilder.build();
        materialDialog.show();
    }

    /**
     * Empty text is invalid. Bounds are inclusive, so 5 and 250 pass for speed and 0 and 90 for
     * volume; an unknown option is invalid.
     */
    private boolean validateCustomDialogInput(MaterialDialog dialog, String option) {
        EditText inputEt = dialog.getInputEditText();
        String valueStr = inputEt.getText().toString();
        if (valueStr.length() > 0) {
            float value = Float.parseFloat(valueStr);
            if (option.equals(CUSTOMIZATION_OPTION_SPEED)) {
                return (value >= INPUT_MIN_SPEED && value <= INPUT_MAX_SPEED);
            } else if (option.equals(CUSTOMIZATION_OPTION_VOLUME)) {
                return (value >= INPUT_MIN_VOLUME && value <= INPUT_MAX_VOLUME);
            }
        }

        return false;
    }

    /**
     * Parameters shadow the fields, hence the use of this. If either is -1 it returns without
     * changing limits or showing the toast. The speed is taken as km/h and converted when MPH is
     * shown: 90 becomes 55.92, reported as 56 MPH. The toast reports the rounded new limits.
     */
    private void changeLimits(float maxSpeed, float minVolume) {
        if (maxSpeed == -1 || minVolume == -1)
            return; // invalid values

        double multiplier = 1;
        if (this.speedUnit.contentEquals(SPEED_UNIT_MPH))
            multiplier = SPEED_MULTIPLIER_KMH_TO_MPH;

        this.maxSpeed = (float) (maxSpeed * multiplier);
        this.minVolume = minVolume;

        String speedMessage = getString(R.string.max_volume_toast) + " " + Math.round(this.maxSpeed) + " " + speedUnit;
        String volumeMessage = getString(R.string.min_volume_toast) + " " + Math.round(this.minVolume) + "%";
        Toast.makeText(this, speedMessage + "\n" + volumeMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both providers feed onLocationChanged with zero minimum time and distance, so every fix from
     * either arrives. Called from onCreate, the retry button and a granted permission result.
     */
    private void startUpdatingLocation() {
        if (checkLocationPermission()) { //check runtime permission
            // Checked again right before requesting updates, which require the granted permission.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it asks, through a
     * rationale dialog first when the system suggests one, and returns false at once; the answer
     * arrives later in onRequestPermissionsResult. In both cases the arcs and the retry button are
     * set to match.
     */
    public boolean checkLocationPermission() {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.gps)
                        .setMessage(R.string.enable_gps_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            showGpsStatus(false);
        } else {
            showGpsStatus(true);
            result = true;
        }

        return result;
    }

    /**
     * An empty grantResults array is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        startUpdatingLocation();
                        showGpsStatus(true);
                    }
                } else {
                    showGpsStatus(false);
                }
                return;
            }
        }
    }

    /**
     * Example in KM/H with maxSpeed 90 and a 20% floor: 12.5 m/s becomes 45 km/h, so the speed arc
     * targets 50% and volume 50%. 3 m/s becomes 10.8 km/h, so the speed arc targets 12% but volume
     * is raised to 20%.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.hasSpeed()) {
            if (location.hasSpeed()) {
                double speedMultiplier;
                if (speedUnit.equals(SPEED_UNIT_KMH)) {
                    speedMultiplier = SPEED_MULTIPLIER_KMH;
                } else {
                    speedMultiplier = SPEED_MULTIPLIER_MPH;
                }

                currentSpeed = (float) (location.getSpeed() * speedMultiplier);
                oldSpeed = currentSpeed;
                currentMusicVolume = currentSpeed * 100 / maxSpeed;
                currentMusicVolume = currentMusicVolume < minVolume ? minVolume : currentMusicVolume;

                float speedProgress = currentSpeed * 100 / maxSpeed;
                // Speed is animated first; the music event may then be dropped by the lock in
                // changeArcValue.
                changeArcValue(speedSeriesIndex, speedProgress);
                changeArcValue(musicSeriesIndex, currentMusicVolume);
            } else {
                mTextViewSpeedValue.setText("?\n");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // Stops updates from both providers to this listener once the activity is gone.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Full placeholder rings behind the coloured arcs; an initial value of 100 draws them
     * complete. Called with inset 0 for the outer ring and ARC_INSET for the inner ring.
     */
    private void createBackgroundArcProgress(float inset) {
        mArcProgress.addSeries(new SeriesItem.Builder(ContextCompat.getColor(this, R.color.colorArcPlaceholder))
                .setRange(0, 100, 100)
                .setInitialVisibility(true)
                .setLineWidth(dipToPixels(ARC_LINE_WIDTH))
                .setInset(new PointF(inset, inset))
                .build());
    }

    /**
     * Inner ring. The listener converts the animated arc percent back into speed, so the number
     * counts along with the arc: position 50 with maxSpeed 90 shows 45.
     */
    private int createSpeedArc() {
        SeriesItem series = new SeriesItem.Builder(ContextCompat.getColor(this, R.color.colorArcSpeed))
                .setRange(0, 100, 0)
                .setLineWidth(dipToPixels(ARC_LINE_WIDTH))
                .setInset(new PointF(dipToPixels(ARC_INSET), dipToPixels(ARC_INSET)))
                .build();

        series.addArcSeriesItemListener(new SeriesItem.SeriesItemListener() {
            @Override
            public void onSeriesItemDisplayProgress(float percentComplete) {
            }

            @Override
            public void onSeriesItemAnimationProgress(float percentComplete, float currentPosition) {
                float speed = (maxSpeed * currentPosition) / 100;
                mTextViewSpeedValue.setText(Math.round(speed) + "\n");
            }
        });

        return mArcProgress.addSeries(series);
    }

    /**
     * Outer ring with no inset. Every animation step passes the arc percent to setMusicVolume, so
     * the device volume follows the arc throughout the animation.
     */
    private int createMusicArc() {
        SeriesItem series = new SeriesItem.Builder(ContextCompat.getColor(this, R.color.colorArcMusic))
                .setRange(0, 100, 0)
                .setLineWidth(dipToPixels(ARC_LINE_WIDTH))
                .build();

        series.addArcSeriesItemListener(new SeriesItem.SeriesItemListener() {
            @Override
            public void onSeriesItemDisplayProgress(float percentComplete) {
            }

            @Override
            public void onSeriesItemAnimationProgress(float percentComplete, float currentPosition) {
                setMusicVolume(currentPosition);
            }
        });

        return mArcProgress.addSeries(series);
    }

    /**
     * Scales dp by screen density, e.g. 50 dp at density 2 gives 100 px.
     */
    public float dipToPixels(float dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Series are added in draw order: both background rings, then music, then speed; the returned
     * indices identify them for later events.
     */
    private void setupArcProgress() {
        createBackgroundArcProgress(0);
        createBackgroundArcProgress(dipToPixels(ARC_INSET));
        musicSeriesIndex = createMusicArc();
        speedSeriesIndex = createSpeedArc();
    }

    /**
     * Dimmed arcs plus a visible retry button mean permission is missing; full alpha hides the
     * button.
     */
    void showGpsStatus(boolean enabled) {
        if (enabled) {
            mArcProgress.setAlpha(ARC_ALPHA_ENABLED);
            mButtonAllowGps.setVisibility(View.INVISIBLE);
        } else {
            mArcProgress.setAlpha(ARC_ALPHA_DISABLED);
            mButtonAllowGps.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Music targets animate over 4000 ms and speed over 500 ms. After a music event, further music
     * targets are ignored until the lock clears at the end of that animation, so the volume never
     * gets a new target mid-ramp while the speed arc keeps updating.
     */
    void changeArcValue(final int seriesIndex, final float value) {
        if (seriesIndex == musicSeriesIndex && volumeChangeLocked)
            return;

        int duration = (seriesIndex == musicSeriesIndex) ? 4000 : 500;
        mArcProgress.addEvent(new DecoEvent.Builder(value).setIndex(seriesIndex).setDuration(duration).build());

        if (seriesIndex == musicSeriesIndex) {
            volumeChangeLocked = true;

            // The handler uses the calling thread's looper, so the unlock runs on the same thread
            // that set the lock.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    volumeChangeLocked = false;
                }
            }, duration);
        }
    }
}
