package com.vivo.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the maker's device identifier SDK: the VAID (a per-app anonymous id) is made once
 * per install and kept in the app's own preferences.
 */
public final class IdentifierManager {
    private IdentifierManager() {
    }

    public static synchronized String getVAID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("identifier_manager", Context.MODE_PRIVATE);
        String vaid = prefs.getString("vaid", null);
        if (vaid == null) {
            vaid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("vaid", vaid).apply();
        }
        return vaid;
    }
}
