/*
 * Talks HTTP to the management server through HttpURLConnection, keeping the session in the static
 * cookie field. login sets that field from a PHPSESSID Set-Cookie, leerJson replaces it whenever
 * the server sends a new one, and abrir attaches it to requests opened with withCookie. Redirects
 * are not followed, so the login response's own Set-Cookie and Location headers can be read. Every
 * public call catches all exceptions and reports failure as null or false. checkUpdate uses a
 * separate address and only compares a version string.
 */
package com.drasator.pruebadin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comunicación con el servidor de gestión.
 * Usa HttpURLConnection + sesión por cookie PHPSESSID.
 */
final class Erp {

    private static final String BASE =
            System.getProperty("pruebadin.base", "https://gestion.taller.example/operador/");

    /**
     * Volatile because it is written on the login worker and by EntrarActivity on the main thread,
     * and read by later requests.
     */
    static volatile String cookie = "";

    /**
     * Static helpers only; no instances.
     */
    private Erp() {}

    // ── Auth ────────────────────────────────────────────────────────────────

    public static boolean login(String pin) {
        try {
            HttpURLConnection conn = abrir(BASE + "operador_auth.php", "POST", false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is sent as a plain form field without URL encoding, which works for the
            // digit-only PIN the keypad produces.
            byte[] body = ("pin=" + pin).getBytes(StandardCharsets.US_ASCII);  // pin de 4 dígitos del teclado
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            // Getting the header sends the request. A redirect back to login is a failure, even
            // when the reply brings a fresh session cookie.
            String sc = conn.getHeaderField("Set-Cookie");
            String loc = conn.getHeaderField("Location");
            if (loc != null && loc.contains("login")) return false;
            // Otherwise a PHPSESSID cookie means success, and only its name=value part is kept, so
            // "PHPSESSID=abc; path=/" becomes "PHPSESSID=abc".
            if (sc != null && sc.contains("PHPSESSID")) {
                cookie = sc.split(";")[0];
                return true;
            }
            // With no new cookie, any other redirect means success; no Location header gives false.
            return loc != null;
        } catch (Exception e) {
            return false;
        }
    }

    // ── Partes disponibles ──────────────────────────────────────────────────

    /** Devuelve el JSON de partes disponibles o null si error. */
    public static JSONObject partesDisponibles() {
        try {
            // Null covers network errors, status codes outside 200-399 and unparsable bodies
            // alike.
            return leerJson(abrir(BASE + "api_partes_prueba.php", "GET", true));
        } catch (Exception e) {
            return null;
        }
    }

    // ── Ciclo de prueba ─────────────────────────────────────────────────────

    /** Inicia el ciclo y devuelve el JSON de respuesta. */
    public static JSONObject iniciarPrueba(int parteId) {
        try {
            HttpURLConnection conn = abrir(BASE + "api_prueba_start.php", "POST", true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            // The request body is just {"parte_id": id}.
            body.put("parte_id", parteId);
            enviarJson(conn, body);
            return leerJson(conn);
        } catch (Exception e) {
            return null;
        }
    }

    /** Guarda datos parciales (periódico o final). Devuelve true si ok. */
    public static boolean guardarPrueba(int pruebaId, int parteId, JSONObject datos, boolean finalizar) {
        try {
            HttpURLConnection conn = abrir(BASE + "api_prueba_save.php", "POST", true);
            conn.setRequestProperty("Content-Type", "application/json");
            // These keys are written into the caller's own object, so datos comes back modified
            // and overwrites any earlier values under those names.
            datos.put("prueba_id", pruebaId);
            datos.put("parte_id", parteId);
            datos.put("finalizar", finalizar);
            enviarJson(conn, datos);
            JSONObject r = leerJson(conn);
            // True only when the reply parses and its ok field is true.
            return r != null && r.optBoolean("ok", false);
        } catch (Exception e) {
            return false;
        }
    }

    // ── Auto-update ────────────────────────────────────────────────────────

    private static final String APP_VERSION = "2.2.1";
    private static final String VERSION_URL = System.getProperty("pruebadin.version",
            "https://actualizaciones.example/version.php?app=pruebadin");

    public static final class UpdateInfo {
        /**
         * Newest version name, APK address and release notes, each empty when the server omits it.
         */
        final String version, url, novedades;
        public UpdateInfo(String v, String u, String n) { version = v; url = u; novedades = n; }
    }

    /**
     * Comprueba si hay versión nueva. Devuelve UpdateInfo o null si no hay
     * (o si no llega a comprobar — la app debe seguir igual sin conexión).
     */
    public static UpdateInfo checkUpdate() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 is treated as no update.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line; while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject j = new JSONObject(sb.toString());
            String ver = j.optString("versionName", "");
            // Any versionName different from APP_VERSION counts as an update; there is no
            // ordering, so an older string also returns UpdateInfo.
            if (ver.isEmpty() || ver.equals(APP_VERSION)) return null;
            return new UpdateInfo(ver, j.optString("apk", ""), j.optString("notas", ""));
        } catch (Exception e) {
            return null;
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static HttpURLConnection abrir(String urlStr, String method, boolean withCookie)
            throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        // Redirects are returned to the caller instead of being followed, which login relies on.
        conn.setInstanceFollowRedirects(false);
        // The cookie is only sent when one exists and the caller asks for it.
        if (withCookie && !cookie.isEmpty()) {
            conn.setRequestProperty("Cookie", cookie);
        }
        return conn;
    }

    private static void enviarJson(HttpURLConnection conn, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        conn.setDoOutput(true);
        // The exact length is declared up front, so the body is streamed as given rather than
        // buffered or chunked.
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body);
        }
    }

    private static JSONObject leerJson(HttpURLConnection conn) throws IOException, JSONException {
        int code = conn.getResponseCode();
        // Actualizar cookie si el servidor la renueva
        String sc = conn.getHeaderField("Set-Cookie");
        // The cookie is refreshed before the status is checked, so a renewed session is kept even
        // on an error reply.
        if (sc != null && sc.contains("PHPSESSID")) {
            cookie = sc.split(";")[0];
        }
        // Statuses outside 200-399 give null without reading the body.
        if (code < 200 || code >= 400) return null;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return new JSONObject(sb.toString());
        }
    }
}
