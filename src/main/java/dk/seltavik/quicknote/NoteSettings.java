/*
 * Keeps the default note color and pinned flag in the app's default shared preferences. If nothing
 * is stored, the color reads as the white color resource and pinned reads as false. apply writes
 * in the background, but a later read in the same process already sees the new value.
 */
package dk.seltavik.quicknote;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

class NoteSettings {
    static void setTheme(Context context, int color) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("quick_note_theme", color).apply();
    }

    static void setPinned(Context context, boolean pinned) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("quick_note_pinned", pinned).apply();
    }

    static boolean isPinned(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("quick_note_pinned", false);
    }

    static int getTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("quick_note_theme", ContextCompat.getColor(context, R.color.white));
    }
}
