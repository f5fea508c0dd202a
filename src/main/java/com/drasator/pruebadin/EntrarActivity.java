/*
 * Shows a four-digit PIN keypad and signs the operator in before opening PartesActivity. onCreate
 * first looks for a stored session cookie and, if one exists, copies it into Erp.cookie and skips
 * this screen. Digits collect in pin, and the fourth one starts intentarLogin. That runs Erp.login
 * on a single background thread and posts the result back to the main thread. There, success
 * stores the cookie and moves on, while failure clears the PIN and shows an error; ocupado blocks
 * every key between those two points.
 */
package com.drasator.pruebadin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EntrarActivity extends Activity {

    /**
     * Typed digits, never more than four; cleared after a failed login.
     */
    private final StringBuilder pin = new StringBuilder();
    private TextView[] puntos;
    private TextView msgError;
    /**
     * True from the moment the request starts until its result is handled; both key handlers
     * return early while it is set.
     */
    private boolean ocupado;

    /**
     * Posts login results back onto the main thread, where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker, so login requests run one after another.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    /**
     * Colours are ARGB with full alpha.
     */
    private static final int FONDO = 0xFFF5F7FA, TARJ = 0xFFFFFFFF, TINTA = 0xFF1A202C;
    private static final int MUTED = 0xFFA0AEC0, AZUL = 0xFF3182CE, ROJO = 0xFFC53030, BORDE = 0xFFE2E8F0;
    private static final int TENUE = 0xFF718096;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(FONDO);
        getWindow().setNavigationBarColor(FONDO);

        // Sesión guardada -> directo a partes
        String cookie = Prefs.getCookie(this);
        // A non-empty stored cookie counts as a live session; it is copied to Erp before
        // PartesActivity starts, and finish removes this screen from the back stack.
        if (!cookie.isEmpty()) {
            Erp.cookie = cookie;
            startActivity(new Intent(this, PartesActivity.class));
            finish();
            return;
        }

        setContentView(construirUI());
    }

    @Override
    public void onDestroy() {
        hilo.shutdown();
        super.onDestroy();
    }

    private View construirUI() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(FONDO);
        raiz.setGravity(Gravity.CENTER_HORIZONTAL);
        raiz.setPadding(dp(24), dp(48), dp(24), dp(24));

        // Cabecera
        TextView titulo = new TextView(this);
        titulo.setText("Prueba Dinámica");
        titulo.setTextColor(TINTA);
        titulo.setTextSize(26);
        titulo.setTypeface(null, Typeface.BOLD);
        titulo.setGravity(Gravity.CENTER);
        raiz.addView(titulo, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView sub = new TextView(this);
        sub.setText("Taller Ejemplo · OBD");
        sub.setTextColor(MUTED);
        sub.setTextSize(13);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpSub = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSub.setMargins(0, dp(4), 0, dp(40));
        raiz.addView(sub, lpSub);

        // Indicadores PIN (4 puntos)
        LinearLayout puntosRow = new LinearLayout(this);
        puntosRow.setOrientation(LinearLayout.HORIZONTAL);
        puntosRow.setGravity(Gravity.CENTER);
        puntos = new TextView[4];
        for (int i = 0; i < 4; i++) {
            TextView pt = new TextView(this);
            pt.setText("○");
            pt.setTextColor(BORDE);
            pt.setTextSize(28);
            pt.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpPt = lp(dp(44), dp(44));
            lpPt.setMargins(dp(10), 0, dp(10), 0);
            puntosRow.addView(pt, lpPt);
            puntos[i] = pt;
        }
        LinearLayout.LayoutParams lpRow = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpRow.setMargins(0, 0, 0, dp(32));
        raiz.addView(puntosRow, lpRow);

        // Teclado numérico 3×4
        int[] teclas = {1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 0, -2}; // -1 = vacío, -2 = borrar
        LinearLayout tecladoCol = new LinearLayout(this);
        tecladoCol.setOrientation(LinearLayout.VERTICAL);

        for (int fila = 0; fila < 4; fila++) {
            LinearLayout fila_ = new LinearLayout(this);
            fila_.setOrientation(LinearLayout.HORIZONTAL);
            fila_.setGravity(Gravity.CENTER);

            for (int col = 0; col < 3; col++) {
                int tecla = teclas[fila * 3 + col];
                // An empty view of key size keeps 0 centred under 8.
                if (tecla == -1) {
                    View espacio = new View(this);
                    fila_.addView(espacio, lp(dp(90), dp(72)));
                } else if (tecla == -2) {
                    Button btn = boton("⌫", BORDE, TENUE);
                    btn.setOnClickListener(v -> borrar());
                    LinearLayout.LayoutParams lpBtn = lp(dp(90), dp(72));
                    lpBtn.setMargins(dp(6), dp(6), dp(6), dp(6));
                    fila_.addView(btn, lpBtn);
                } else {
                    Button btn = boton(String.valueOf(tecla), TARJ, TINTA);
                    btn.setOnClickListener(v -> pulsarDigito(tecla));
                    LinearLayout.LayoutParams lpBtn = lp(dp(90), dp(72));
                    lpBtn.setMargins(dp(6), dp(6), dp(6), dp(6));
                    fila_.addView(btn, lpBtn);
                }
            }
            tecladoCol.addView(fila_, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        raiz.addView(tecladoCol, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Mensaje de error (oculto al inicio)
        msgError = new TextView(this);
        msgError.setTextColor(ROJO);
        msgError.setTextSize(13);
        msgError.setGravity(Gravity.CENTER);
        // INVISIBLE rather than GONE keeps its space reserved, so showing the error does not shift
        // the keypad.
        msgError.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams lpErr = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpErr.setMargins(0, dp(16), 0, 0);
        raiz.addView(msgError, lpErr);

        return raiz;
    }

    private Button boton(String txt, int fondo, int textoColor) {
        Button btn = new Button(this);
        btn.setText(txt);
        btn.setTextColor(textoColor);
        btn.setTextSize(20);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setAllCaps(false);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fondo);
        // The stroke width is in pixels, not dp.
        bg.setStroke(1, BORDE);
        bg.setCornerRadius(dp(12));
        btn.setBackground(bg);
        return btn;
    }

    private void pulsarDigito(int n) {
        // Extra digits after the fourth are ignored, and reaching four starts login automatically.
        if (ocupado || pin.length() >= 4) return;
        pin.append(n);
        actualizarPuntos();
        if (pin.length() == 4) intentarLogin();
    }

    private void borrar() {
        if (ocupado || pin.length() == 0) return;
        pin.deleteCharAt(pin.length() - 1);
        actualizarPuntos();
        // Deleting a digit also hides any previous error.
        msgError.setVisibility(View.INVISIBLE);
    }

    private void actualizarPuntos() {
        for (int i = 0; i < 4; i++) {
            // The first pin.length() dots are filled and blue; the rest stay hollow.
            puntos[i].setText(i < pin.length() ? "●" : "○");
            puntos[i].setTextColor(i < pin.length() ? AZUL : BORDE);
        }
    }

    private void intentarLogin() {
        // Set before the worker starts, so no digit or delete can change pin while the worker
        // reads it; the dots turn grey to show the wait.
        ocupado = true;
        for (TextView pt : puntos) pt.setTextColor(MUTED);
        hilo.execute(() -> {
            // Runs off the main thread because Erp.login does network IO.
            boolean ok = Erp.login(pin.toString());
            handler.post(() -> {
                ocupado = false;
                if (ok) {
                    // Persisting the cookie lets the next onCreate skip this screen.
                    Prefs.setCookie(this, Erp.cookie);
                    startActivity(new Intent(this, PartesActivity.class));
                    finish();
                } else {
                    // A failed attempt empties pin so the next four digits start a fresh try.
                    pin.setLength(0);
                    actualizarPuntos();
                    msgError.setText("PIN incorrecto. Inténtalo de nuevo.");
                    msgError.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    private int dp(int v) {
        // Rounds dp to pixels, so at density 2.0 dp(24) gives 48.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }
}
