/*
 * Lets the user edit practice and review settings defined in the settings XML, and shows each
 * current value as its preference's summary. onCreate looks up the practice limit, the practice
 * mode and the five review intervals, and restricts the text fields to number input. The change
 * listener is registered in onResume and removed in onPause, so summaries refresh on each change
 * only while the screen is in the foreground.
 */
package com.melreno;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.InputType;

/**
 * Let user change application settings.
 * 
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
    /**
     * Backs the preference screen and is used here only for registering and unregistering the
     * listener.
     */
    private SharedPreferences sharedPrefs;

    private EditTextPreference reviewInterval1;
    private EditTextPreference reviewInterval2;
    private EditTextPreference reviewInterval3;
    private EditTextPreference reviewInterval4;
    private EditTextPreference reviewInterval5;
    private EditTextPreference practiceLimit;

    private ListPreference practiceMode;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.settings);

        sharedPrefs = getPreferenceScreen().getSharedPreferences();

        // These keys must match the settings XML, and the casts fail if a key holds a different
        // preference type.
        practiceLimit = (EditTextPreference) findPreference("practice_limit");
        practiceMode = (ListPreference) findPreference("practice_mode");

        reviewInterval1 = (EditTextPreference) findPreference("review_interval_1");
        reviewInterval2 = (EditTextPreference) findPreference("review_interval_2");
        reviewInterval3 = (EditTextPreference) findPreference("review_interval_3");
        reviewInterval4 = (EditTextPreference) findPreference("review_interval_4");
        reviewInterval5 = (EditTextPreference) findPreference("review_interval_5");

        // The number input class without signed or decimal flags offers only digits, which suits
        // counts and day intervals.
        practiceLimit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        reviewInterval1.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        reviewInterval2.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        reviewInterval3.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        reviewInterval4.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        reviewInterval5.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // Summaries are refreshed before listening, so values changed while paused are shown.
        updateSummaries();
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();

        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // The key is ignored, and every summary is refreshed on any change.
        updateSummaries();
    }

    /**
     * Show current settings status under each preference item.
     */
    @SuppressWarnings("deprecation")
    private void updateSummaries() {
        // A stored limit of 20 shows as "20 cards / session".
        practiceLimit.setSummary(practiceLimit.getText() + " cards / session");
        // getEntry shows the readable label matching the stored value rather than the raw value.
        practiceMode.setSummary(practiceMode.getEntry());
        reviewInterval1.setSummary(reviewInterval1.getText() + " days");
        reviewInterval2.setSummary(reviewInterval2.getText() + " days");
        reviewInterval3.setSummary(reviewInterval3.getText() + " days");
        reviewInterval4.setSummary(reviewInterval4.getText() + " days");
        reviewInterval5.setSummary(reviewInterval5.getText() + " days");
    }
}
