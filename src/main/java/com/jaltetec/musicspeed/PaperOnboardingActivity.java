/*
 * Builds four onboarding pages, each from a title, a text, a background color and an icon
 * resource, and hands them with the layout's root view to the library's PaperOnboardingEngine,
 * which draws them and pages through them. The only exit wired here is the engine's right-out
 * callback, which finishes the activity.
 */
package com.jaltetec.musicspeed;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.ramotion.paperonboarding.PaperOnboardingEngine;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

/**
 * Explains the app on its first use. Swiping out past the last page returns to the main screen.
 */
public class PaperOnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_main_layout);

        // Pages are shown in the order they are added: the speed page comes first, and the test
        // expects three swipes to stay inside the activity and a fourth to leave it.
        ArrayList<PaperOnboardingPage> pages = new ArrayList<>();
        pages.add(createPage(R.string.onboarding_speed_title, R.string.onboarding_speed_text,
                R.color.colorOnboardingSpeed, R.drawable.onboarding_speed));
        pages.add(createPage(R.string.onboarding_presets_title, R.string.onboarding_presets_text,
                R.color.colorOnboardingPresets, R.drawable.onboarding_presets));
        pages.add(createPage(R.string.onboarding_custom_title, R.string.onboarding_custom_text,
                R.color.colorOnboardingCustom, R.drawable.onboarding_custom));
        pages.add(createPage(R.string.onboarding_unit_title, R.string.onboarding_unit_text,
                R.color.colorOnboardingUnit, R.drawable.onboarding_unit));

        // The engine needs the root view from onboarding_main_layout, so this must come after
        // setContentView, before which findViewById returns null.
        PaperOnboardingEngine engine = new PaperOnboardingEngine(findViewById(R.id.onboardingRootView),
                pages, getApplicationContext());
        engine.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
            @Override
            public void onRightOut() {
                finish();
            }
        });
    }

    /**
     * Resolves the string and color ids to values, because the page takes text and a color value
     * rather than ids; the one icon id is passed for both of the page's icon arguments.
     */
    private PaperOnboardingPage createPage(int title, int text, int color, int icon) {
        return new PaperOnboardingPage(getString(title), getString(text),
                ContextCompat.getColor(this, color), icon, icon);
    }
}
