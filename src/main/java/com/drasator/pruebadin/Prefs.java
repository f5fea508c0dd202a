/*
 * Keeps the ERP session cookie and the chosen OBD adapter in one private SharedPreferences file.
 * Getters return "" when a key is absent. Setters and removals use apply, which updates memory at
 * once and writes to disk in the background.
 */
package com.drasator.pruebadin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistencia mínima: cookie de sesión del ERP y MAC/nombre
 * del adaptador OBD.
 */
final class Prefs {

    private static final String NOMBRE = "pruebadin";

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        // Uses the application context, so the preferences hold no reference to the calling
        // activity.
        return c.getApplicationContext().getSharedPreferences(NOMBRE, Context.MODE_PRIVATE);
    }

    // Cookie de sesión ERP
    public static String getCookie(Context c)              { return sp(c).getString("cookie", ""); }
    public static void   setCookie(Context c, String v)    { sp(c).edit().putString("cookie", v).apply(); }
    public static void   clearCookie(Context c)            { sp(c).edit().remove("cookie").apply(); }

    // Adaptador OBD guardado
    public static String getMac(Context c)                 { return sp(c).getString("mac_obd", ""); }
    public static void   setMac(Context c, String v)       { sp(c).edit().putString("mac_obd", v).apply(); }

    public static String getNombreAdap(Context c)          { return sp(c).getString("nombre_obd", ""); }
    public static void   setNombreAdap(Context c, String v){ sp(c).edit().putString("nombre_obd", v).apply(); }

    /**
     * Removes both adapter keys in one edit, so they are committed together.
     */
    public static void   clearAdap(Context c)              { sp(c).edit().remove("mac_obd").remove("nombre_obd").apply(); }
}
