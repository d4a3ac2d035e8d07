package com.belronor.android.weather.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * The weather tour button's stored state, kept in one SharedPreferences file so that it outlives
 * the button.
 */
public class WeatherTourButtonPreferences {

    /**
     * The wings stop inviting to the tour once they have been shown this many times.
     */
    public static final int MAX_WINGS_SHOW_COUNT = 3;

    /**
     * The least time between two shows of the wings: a day.
     */
    public static final long MIN_WINGS_SHOW_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    /**
     * Renaming a key drops the value stored under the old name and brings back its default.
     */
    private static final String KEY_TOUR_VISITED = "weather_tour_visited";
    private static final String KEY_VISIBILITY = "weather_tour_button_visibility";
    private static final String KEY_ANIMATE_ON_START = "animate_button_on_cold_or_warm_start";
    private static final String KEY_SHOW_HINT = "show_hint";
    private static final String KEY_BUTTON_POSITION = "button_position";
    private static final String KEY_SHOW_WINGS_COUNT = "show_wings_count";
    private static final String KEY_LAST_TIME_WINGS_SHOWN = "last_time_wings_shown";

    private final SharedPreferences preferences;

    public WeatherTourButtonPreferences(Context context) {
        // Every instance reads the same file, so a value written through one is seen through the
        // others.
        preferences = context.getSharedPreferences("weather_tour_button", Context.MODE_PRIVATE);
    }

    /**
     * The button is active (big) until the weather tour has been visited.
     */
    public boolean isButtonStateActive() {
        return !preferences.getBoolean(KEY_TOUR_VISITED, false);
    }

    public void markWeatherTourVisit() {
        // apply() updates the in-memory values at once and writes to disk later.
        preferences.edit().putBoolean(KEY_TOUR_VISITED, true).apply();
    }

    public int getWeatherTourButtonVisibility() {
        // Any int is stored. Callers pass View visibility constants, and VISIBLE is the default.
        return preferences.getInt(KEY_VISIBILITY, View.VISIBLE);
    }

    public void setWeatherTourButtonVisibility(int visibility) {
        preferences.edit().putInt(KEY_VISIBILITY, visibility).apply();
    }

    public boolean getAnimateButtonOnColdOrWarmStart() {
        return preferences.getBoolean(KEY_ANIMATE_ON_START, true);
    }

    public void setAnimateButtonOnColdOrWarmStart(boolean animate) {
        preferences.edit().putBoolean(KEY_ANIMATE_ON_START, animate).apply();
    }

    public boolean getShowHint() {
        return preferences.getBoolean(KEY_SHOW_HINT, true);
    }

    public void setShowHint(boolean showHint) {
        preferences.edit().putBoolean(KEY_SHOW_HINT, showHint).apply();
    }

    public int getButtonPosition() {
        return preferences.getInt(KEY_BUTTON_POSITION, WeatherTourButtonScroll.BUTTON_POSITION_RIGHT);
    }

    /**
     * The position is not checked here. A stored value outside the three positions fails the
     * carousel's start.
     */
    public void setButtonPosition(int position) {
        preferences.edit().putInt(KEY_BUTTON_POSITION, position).apply();
    }

    public int getShowWingsCount() {
        return preferences.getInt(KEY_SHOW_WINGS_COUNT, 0);
    }

    public void setShowWingsCount(int count) {
        preferences.edit().putInt(KEY_SHOW_WINGS_COUNT, count).apply();
    }

    public long getLastTimeWingsShown() {
        // A default of 0 means the wings have never been shown, so the interval check passes on
        // the first run.
        return preferences.getLong(KEY_LAST_TIME_WINGS_SHOWN, 0L);
    }

    public void setLastTimeWingsShown(long timeMs) {
        preferences.edit().putLong(KEY_LAST_TIME_WINGS_SHOWN, timeMs).apply();
    }

    /**
     * The wings invite to the tour while it has not been visited, they have been shown fewer than
     * MAX_WINGS_SHOW_COUNT times, and the last show is at least MIN_WINGS_SHOW_INTERVAL_MS old.
     */
    public boolean getShowWings() {
        // For example, a count of 2 with the last show 23 h ago gives false, and 24 h ago gives
        // true. A last time in the future makes the difference negative, which also gives false.
        return isButtonStateActive()
                && getShowWingsCount() < MAX_WINGS_SHOW_COUNT
                && System.currentTimeMillis() - getLastTimeWingsShown() >= MIN_WINGS_SHOW_INTERVAL_MS;
    }
}
