/*
 * Lists the jobs ("partes") that the server returns for the signed-in tester and lets the user
 * open a test for each one. On creation and on every resume, cargar shows the spinner and queues
 * consultarPartes on one background thread. The result is posted back to the main thread, where
 * procesarPartes either sends the user to the login screen or sorts the entries and builds one
 * card per entry through tarjetaParte. The same thread runs the update check after the first list
 * query has finished, and only the main thread touches the views that construirUI creates.
 */
package com.drasator.pruebadin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PartesActivity extends Activity {

    /**
     * ARGB colours for the light theme; the alpha byte is always FF, so every colour is opaque.
     */
    private static final int FONDO=0xFFF5F7FA, TARJ=0xFFFFFFFF,  HEADER=0xFFFFFFFF;
    private static final int TINTA=0xFF1A202C, MUTED=0xFFA0AEC0,  TENUE=0xFF718096;
    private static final int BORDE=0xFFE2E8F0;
    private static final int AZUL=0xFF3182CE, VERDE=0xFF276749;
    private static final int NARANJA=0xFF744210, MORADO=0xFF5B21B6;
    private static final int ROJO_ALTA=0xFFC2410C;
    private static final int VERDE_BG=0xFFF0FFF4, VERDE_BR=0xFF9AE6B4;
    private static final int ROJO_ALTA_BG=0xFFFFF7ED, ROJO_ALTA_BR=0xFFFED7AA;
    private static final int NARANJA_BG=0xFFFFFBEB, NARANJA_BR=0xFFF6E05E;
    private static final int MORADO_BG=0xFFEDE9FE, MORADO_BR=0xFFC4B5FD;
    private static final int NEGRO_PROY=0xFF1A202C;

    /**
     * Posts background results to the main thread, the only thread that may change views.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * A single worker runs queued tasks one at a time, in the order they were submitted, so list
     * loads and the update check never overlap.
     */
    private final ExecutorService hilo=Executors.newSingleThreadExecutor();
    private LinearLayout lista;
    private TextView vacio;
    private ProgressBar spinner;

    @Override public void onCreate(Bundle s){
        super.onCreate(s);
        getWindow().setStatusBarColor(HEADER);
        getWindow().setNavigationBarColor(FONDO);
        // The layout must exist before cargar runs, because cargar uses spinner, lista and vacio
        // straight away.
        setContentView(construirUI());
        cargar();
        // Queued after the first load on the same single thread, so it starts only when that query
        // has returned.
        checkearUpdate();
    }

    /**
     * Reloads whenever the screen comes back from another activity. On first launch this queues a
     * second load right after the one from onCreate.
     */
    @Override public void onResume(){super.onResume();cargar();}

    @Override public void onDestroy(){hilo.shutdown();super.onDestroy();}

    private View construirUI(){
        LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);
        r.setBackgroundColor(FONDO);

        LinearLayout header=new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(HEADER);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16),dp(14),dp(16),dp(14));

        TextView titulo=new TextView(this);
        titulo.setText("Partes disponibles");titulo.setTextColor(TINTA);
        titulo.setTextSize(17);titulo.setTypeface(null,Typeface.BOLD);
        titulo.setLetterSpacing(-0.02f);
        // Width 0 with weight 1 lets the title take all free space, which pushes the logout button
        // to the right edge.
        header.addView(titulo,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));

        Button btnLogout=new Button(this);
        btnLogout.setText("Salir");btnLogout.setTextColor(TENUE);
        btnLogout.setTextSize(13);btnLogout.setAllCaps(false);
        btnLogout.setBackgroundColor(Color.TRANSPARENT);
        btnLogout.setOnClickListener(v->cerrarSesion());
        header.addView(btnLogout);
        r.addView(header,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        View div=new View(this);div.setBackgroundColor(BORDE);
        // The height is 1 raw pixel, not dp, so the divider stays a hairline at any density.
        r.addView(div,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));

        spinner=new ProgressBar(this);spinner.setIndeterminate(true);
        LinearLayout.LayoutParams sp=lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.gravity=Gravity.CENTER_HORIZONTAL;sp.setMargins(0,dp(40),0,0);
        r.addView(spinner,sp);

        vacio=new TextView(this);
        vacio.setText("No hay partes con prueba dinámica pendiente.");
        vacio.setTextColor(MUTED);vacio.setTextSize(14);
        vacio.setGravity(Gravity.CENTER);vacio.setVisibility(View.GONE);
        LinearLayout.LayoutParams vp=lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        vp.setMargins(dp(24),dp(40),dp(24),0);r.addView(vacio,vp);

        ScrollView scroll=new ScrollView(this);
        lista=new LinearLayout(this);lista.setOrientation(LinearLayout.VERTICAL);
        lista.setPadding(dp(16),dp(16),dp(16),dp(24));
        scroll.addView(lista);
        // Height 0 with weight 1 makes the scroll area fill whatever space the header, spinner and
        // empty message leave.
        r.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        return r;
    }

    private void cargar(){
        spinner.setVisibility(View.VISIBLE);
        // Old cards are cleared immediately, so stale data never shows while the query runs.
        lista.removeAllViews();
        vacio.setVisibility(View.GONE);
        hilo.execute(this::consultarPartes);
    }

    private void consultarPartes(){
        // Runs on the worker thread. The response may be null, and it is passed on unchanged.
        JSONObject res=Erp.partesDisponibles();
        // Any view change has to go through the main thread, so the result is posted rather than
        // handled here.
        handler.post(()->procesarPartes(res));
    }

    private void procesarPartes(JSONObject res){
        spinner.setVisibility(View.GONE);
        // Varias cargas pueden solaparse (onCreate + onResume): se reconstruye la lista
        lista.removeAllViews();
        // A null response, or one without es_probador=true, counts as having no valid session. The
        // stored and in-memory cookie are cleared, the login screen opens and this activity
        // finishes, the same steps as cerrarSesion.
        if(res==null||!res.optBoolean("es_probador",false)){
            Prefs.clearCookie(this);
            Erp.cookie="";
            startActivity(new Intent(this,EntrarActivity.class));
            finish();return;
        }
        JSONObject partes=res.optJSONObject("partes");
        // Shows the empty message for a missing or empty "partes" object; the list was already
        // cleared above.
        if(partes==null||partes.length()==0){vacio.setVisibility(View.VISIBLE);return;}

        // Ordenar: con prueba activa primero, luego por id desc
        Iterator<String> keys=partes.keys();
        // The keys are copied into a list because JSONObject gives no ordering that can be sorted
        // in place.
        ArrayList<String> ids=new ArrayList<>();
        while(keys.hasNext())ids.add(keys.next());
        ids.sort((a,b)->{
            JSONObject pa=partes.optJSONObject(a);
            JSONObject pb=partes.optJSONObject(b);
            boolean actA=pa!=null&&pa.optInt("prueba_activa_id",0)>0;
            boolean actB=pb!=null&&pb.optInt("prueba_activa_id",0)>0;
            if(actA!=actB)return actA?-1:1;
            // Keys must be decimal integers, or parseInt throws. For example, with {"7": no active
            // test, "12": active, "30": no active test}, the order becomes 12, then 30, then 7:
            // active entries come first, and then ids go from highest to lowest.
            return Integer.compare(Integer.parseInt(b),Integer.parseInt(a));
        });

        for(String id:ids){
            int parteId=Integer.parseInt(id);
            JSONObject p=partes.optJSONObject(id);
            // Cards are added in sorted order, so the list on screen follows the comparator.
            lista.addView(tarjetaParte(parteId,p));
        }
    }

    /**
     * Builds one card. A null entry is replaced by an empty object, so every field falls back to
     * its default, for example estado "abierto" and no tasks.
     */
    private View tarjetaParte(int parteId, JSONObject p){
        if(p==null)p=new JSONObject();
        int pruebaActiva    = p.optInt("prueba_activa_id",0);
        String matricula    = p.optString("matricula","");
        String marca        = p.optString("marca","");
        String estadoParte  = p.optString("estado","abierto");
        String prioridad    = p.optString("prioridad","normal");
        String proyCodigo   = p.optString("proy_codigo","");
        String cliente      = p.optString("cliente","");
        int totalTareas     = p.optInt("total_tareas",0);
        int tareasOk        = p.optInt("tareas_ok",0);
        String checkEstado  = p.optString("check_estado","");

        boolean tieneActiva = pruebaActiva>0;
        boolean enEspera    = "en_espera".equals(estadoParte);
        boolean enPausa     = "en_pausa".equals(estadoParte);
        boolean esAlta      = "alta".equals(prioridad);
        // Integer percentage, rounded down: 3 of 7 tasks gives 300/7 = 42. With no tasks it is 0,
        // which avoids dividing by zero.
        int pct             = totalTareas>0 ? tareasOk*100/totalTareas : 0;
        boolean checkOk     = "completado".equals(checkEstado);

        LinearLayout t=new LinearLayout(this);t.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable tb=new GradientDrawable();
        tb.setColor(TARJ);tb.setCornerRadius(dp(12));tb.setStroke(1,BORDE);
        t.setBackground(tb);t.setPadding(dp(14),dp(14),dp(14),dp(14));
        LinearLayout.LayoutParams tlp=lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.setMargins(0,0,0,dp(12));t.setLayoutParams(tlp);

        // Row top
        LinearLayout top=new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);top.setGravity(Gravity.TOP);

        // Columna izquierda: título + sub
        LinearLayout left=new LinearLayout(this);left.setOrientation(LinearLayout.VERTICAL);

        // Fila título: dot + proy badge + marca + matrícula
        LinearLayout titleRow=new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        // Punto de prioridad
        TextView dot=new TextView(this);
        dot.setText("●");dot.setTextSize(8);
        // Orange dot for "alta" priority, dark grey for any other value.
        dot.setTextColor(esAlta?0xFFF97316:0xFF374151);
        dot.setPadding(0,0,dp(3),0);
        titleRow.addView(dot);

        // Badge código proyecto (solo si tiene)
        if(!proyCodigo.isEmpty()){
            TextView proyBadge=new TextView(this);
            proyBadge.setText(proyCodigo);proyBadge.setTextColor(Color.WHITE);
            proyBadge.setTextSize(10);proyBadge.setTypeface(null,Typeface.BOLD);
            proyBadge.setPadding(dp(6),dp(2),dp(6),dp(2));
            GradientDrawable pb=new GradientDrawable();
            pb.setColor(NEGRO_PROY);pb.setCornerRadius(dp(6));
            proyBadge.setBackground(pb);
            LinearLayout.LayoutParams pbp=lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            pbp.setMargins(0,0,dp(5),0);titleRow.addView(proyBadge,pbp);
        }

        // Marca
        if(!marca.isEmpty()){
            TextView tMarca=new TextView(this);
            tMarca.setText(marca);tMarca.setTextColor(TINTA);
            tMarca.setTextSize(14);tMarca.setTypeface(null,Typeface.BOLD);
            tMarca.setLetterSpacing(-0.02f);
            titleRow.addView(tMarca);
        }
        // Matrícula
        if(!matricula.isEmpty()){
            TextView tMatr=new TextView(this);
            // The leading space separates the plate from the make only when a make was shown.
            tMatr.setText((marca.isEmpty()?"":" ")+matricula);
            tMatr.setTextColor(AZUL);tMatr.setTextSize(14);tMatr.setTypeface(null,Typeface.BOLD);
            titleRow.addView(tMatr);
        }
        left.addView(titleRow,lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // Sub: cliente · #id
        String sub=(cliente.isEmpty()?"":cliente)+" · #"+parteId;
        TextView tSub=new TextView(this);
        // With no client, sub becomes " · #12", and the leading separator is cut to give "#12".
        // With client "Ana" it stays "Ana · #12".
        tSub.setText(sub.startsWith(" · ")?sub.substring(3):sub);
        tSub.setTextColor(TENUE);tSub.setTextSize(11);
        LinearLayout.LayoutParams sp=lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMargins(0,dp(3),0,0);left.addView(tSub,sp);
        top.addView(left,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));

        // Columna derecha: badges estado + prioridad
        LinearLayout right=new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);

        // Badge estado
        int[] colores;String labelEstado;
        // Pause is checked before waiting. Any other estado, including the default "abierto",
        // shows green "En curso".
        if(enPausa)  {colores=new int[]{MORADO_BG,MORADO,MORADO_BR};labelEstado="\u23f8 En pausa";}
        else if(enEspera){colores=new int[]{NARANJA_BG,NARANJA,NARANJA_BR};labelEstado="En espera";}
        else {colores=new int[]{VERDE_BG,VERDE,VERDE_BR};labelEstado="En curso";}
        right.addView(badge(labelEstado,colores[0],colores[1],colores[2]));

        // Badge prioridad alta
        if(esAlta){
            LinearLayout.LayoutParams ap=lp(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            ap.setMargins(0,dp(4),0,0);
            right.addView(badge("🟠 Alta",ROJO_ALTA_BG,ROJO_ALTA,ROJO_ALTA_BR),ap);
        }
        top.addView(right);
        t.addView(top,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // Barra de progreso si hay tareas
        if(totalTareas>0){
            LinearLayout.LayoutParams barLp=lp(ViewGroup.LayoutParams.MATCH_PARENT,dp(5));
            barLp.setMargins(0,dp(12),0,0);
            // Track
            GradientDrawable trackBg=new GradientDrawable();
            trackBg.setColor(0xFFEDF2F7);trackBg.setCornerRadius(dp(3));
            View track=new View(this);track.setBackground(trackBg);
            t.addView(track,barLp);
            // Fill
            if(pct>0){
                // Fill colour: 100% or more is green, 50–99% is blue, and 1–49% is the muted grey.
                int fillColor=pct>=100?0xFF38A169:pct>=50?AZUL:MUTED;
                GradientDrawable fillBg=new GradientDrawable();
                fillBg.setColor(fillColor);fillBg.setCornerRadius(dp(3));
                // Barra con pesos: relleno (pct) + hueco (100-pct)
                LinearLayout barWrapper=new LinearLayout(this);
                barWrapper.setOrientation(LinearLayout.HORIZONTAL);
                GradientDrawable wrapBg=new GradientDrawable();
                wrapBg.setColor(0xFFEDF2F7);wrapBg.setCornerRadius(dp(3));
                barWrapper.setBackground(wrapBg);
                LinearLayout.LayoutParams wlp=lp(ViewGroup.LayoutParams.MATCH_PARENT,dp(5));
                wlp.setMargins(0,dp(12),0,0);
                View fillOnly=new View(this);fillOnly.setBackground(fillBg);
                // The weights pct and 100-pct split the row width. At 42%, the fill takes 42 parts
                // and the transparent gap takes 58, over the grey wrapper background.
                barWrapper.addView(fillOnly,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,pct));
                View empty=new View(this);empty.setBackgroundColor(Color.TRANSPARENT);
                barWrapper.addView(empty,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,100-pct));
                // Removing the track leaves a single bar on the card.
                t.removeView(track);
                t.addView(barWrapper,wlp);
            }
            // Label tareas
            TextView tLabel=new TextView(this);
            tLabel.setText(tareasOk+"/"+totalTareas+" tareas · "+pct+"%");
            tLabel.setTextColor(MUTED);tLabel.setTextSize(10);
            tLabel.setTypeface(null,Typeface.NORMAL);
            LinearLayout.LayoutParams tlp2=lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp2.setMargins(0,dp(3),0,dp(10));t.addView(tLabel,tlp2);
        } else {
            // Sin tareas: espaciador
            t.addView(new View(this),lp(0,dp(12)));
        }

        // Botón principal
        Button btn=new Button(this);
        // An active test shows "continue". Otherwise a waiting job gets its own label, and every
        // other job shows "start".
        btn.setText(tieneActiva?"CONTINUAR PRUEBA":(enEspera?"▶ Ver y comenzar":"INICIAR PRUEBA"));
        btn.setTextColor(Color.WHITE);btn.setTextSize(13);btn.setTypeface(null,Typeface.BOLD);
        btn.setAllCaps(false);btn.setLetterSpacing(-0.01f);
        GradientDrawable bb=new GradientDrawable();
        bb.setColor(tieneActiva?VERDE:AZUL);bb.setCornerRadius(dp(8));
        btn.setBackground(bb);btn.setPadding(dp(16),dp(12),dp(16),dp(12));
        // Captures this card's ids. abrirPrueba adds prueba_id only when it is above zero.
        btn.setOnClickListener(v->abrirPrueba(parteId,pruebaActiva));
        t.addView(btn,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // Botón Check & Diagnóstico
        if(!checkEstado.isEmpty()){
            String labelCheck=checkOk?"✔ Check verificado":"📝 Check & Diagnóstico";
            int bgCheck=checkOk?VERDE_BG:0xFFFAF5FF;
            int txCheck=checkOk?0xFF15803D:0xFF6D28D9;
            int brCheck=checkOk?0xFF86EFAC:MORADO_BR;
            Button btnCheck=botonSecundario(labelCheck,bgCheck,txCheck,brCheck);
            LinearLayout.LayoutParams cp=lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(0,dp(7),0,0);t.addView(btnCheck,cp);
        }
        return t;
    }

    // ── Helpers UI ────────────────────────────────────────────────────────

    private TextView badge(String txt,int bg,int tx,int br){
        TextView b=new TextView(this);b.setText(txt);b.setTextColor(tx);
        b.setTextSize(10);b.setTypeface(null,Typeface.BOLD);
        b.setPadding(dp(8),dp(3),dp(8),dp(3));
        GradientDrawable bd=new GradientDrawable();bd.setColor(bg);bd.setStroke(1,br);bd.setCornerRadius(dp(20));
        b.setBackground(bd);return b;
    }
    private LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(w,h);}
    /**
     * Converts dp to pixels at the screen density, rounded: dp(16) at density 2.75 gives 44.
     */
    private int dp(int d){return Math.round(d*getResources().getDisplayMetrics().density);}

    private void abrirPrueba(int parteId,int pruebaId){
        Intent i=new Intent(this,PruebaActivity.class);
        i.putExtra("parte_id",parteId);
        // With no active test the extra is left out entirely, not sent as zero.
        if(pruebaId>0)i.putExtra("prueba_id",pruebaId);
        startActivity(i);
    }

    private void cerrarSesion(){
        // Clears the session both in storage and in Erp.cookie, so later requests from this
        // process send no cookie.
        Prefs.clearCookie(this);Erp.cookie="";
        startActivity(new Intent(this,EntrarActivity.class));finish();
    }

    /**
     * The worker returns at once when checkUpdate yields null, so nothing is posted and no dialog
     * appears.
     */
    private void checkearUpdate(){
        hilo.execute(()->{
            Erp.UpdateInfo info=Erp.checkUpdate();
            if(info==null)return;
            handler.post(()->mostrarAvisoUpdate(info));
        });
    }

    private void mostrarAvisoUpdate(Erp.UpdateInfo info){
        // The result can arrive after the user has left. Showing a dialog on a finishing or
        // destroyed activity is skipped.
        if(isFinishing()||isDestroyed())return;
        new AlertDialog.Builder(this)
            .setTitle("Nueva versión disponible")
            .setMessage("Versión "+info.version+" disponible.\n\n"+info.novedades)
            .setPositiveButton("Descargar",(dialog,which)->{
                // Hands info.url to whichever app handles ACTION_VIEW for it.
                Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(info.url));
                startActivity(i);
            })
            .setNegativeButton("Ahora no",null)
            .show();
    }


    /**
     * Outlined button used for secondary actions, with caller-supplied fill, text and border
     * colours.
     */
    private Button botonSecundario(String label,int bg,int tx,int br){
        Button b=new Button(this);
        b.setText(label);
        b.setTextColor(tx);
        b.setTextSize(12);
        b.setTypeface(null,Typeface.BOLD);
        b.setAllCaps(false);
        b.setPadding(dp(16),dp(10),dp(16),dp(10));
        GradientDrawable d=new GradientDrawable();
        d.setColor(bg);
        // The border is 1.5dp rounded to whole pixels, for example 3 px at density 2.
        d.setStroke(Math.round(getResources().getDisplayMetrics().density*1.5f),br);
        d.setCornerRadius(dp(8));
        b.setBackground(d);
        return b;
    }

}
