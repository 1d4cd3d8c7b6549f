package util;

import android.content.Context;

/**
 * Writes values into the app's shared preferences "AiforpetHos".
 */
public class PreferenceWriter {
    private final Context context;

    public PreferenceWriter(Context context) {
        this.context = context;
    }

    public void putInt(String key, int value) {
        context.getSharedPreferences("AiforpetHos", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
