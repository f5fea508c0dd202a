/*
 * STAND-IN for the workshop's server (the management ERP and its update address), for runs and
 * tests on this machine only. It answers what Erp asks, on 127.0.0.1, from a data file
 * (stubs/taller.json by default: operators by PIN, jobs, newest app version), and keeps the
 * sessions and road tests it hands out in memory. It prints one line per request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Servidor del taller de pega: operador/*.php y version.php. */
public final class ServidorTaller {

    private static final String[] CAMPOS = {"matricula", "marca", "estado", "prioridad",
            "proy_codigo", "cliente", "total_tareas", "tareas_ok", "check_estado"};

    private final JSONObject datos;
    /** PHPSESSID -> PIN del operador. */
    private final Map<String, String> sesiones = new HashMap<>();
    /** prueba_id -> {parte_id, finalizada, datos, muestras}. */
    private final JSONObject pruebas = new JSONObject();
    private int siguiente = 1;
    private HttpServer http;

    public ServidorTaller(String rutaDatos) throws IOException, JSONException {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get(rutaDatos)), StandardCharsets.UTF_8));
        JSONObject partes = datos.getJSONObject("partes");
        for (Iterator<String> it = partes.keys(); it.hasNext(); ) {
            String id = it.next();
            int activa = partes.getJSONObject(id).optInt("prueba_activa_id", 0);
            if (activa > 0) {
                pruebas.put(String.valueOf(activa), nuevaPrueba(Integer.parseInt(id)));
                siguiente = Math.max(siguiente, activa + 1);
            }
        }
    }

    /** Los datos cargados, para que quien lo arranca cambie lo que sirve. */
    public JSONObject datos() { return datos; }

    public synchronized void arrancar(int puerto) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public void parar() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Copia de las pruebas que guarda, por prueba_id. */
    public synchronized JSONObject pruebas() throws JSONException {
        return new JSONObject(pruebas.toString());
    }

    private static JSONObject nuevaPrueba(int parteId) throws JSONException {
        return new JSONObject().put("parte_id", parteId).put("finalizada", false)
                .put("datos", new JSONObject()).put("muestras", new JSONArray());
    }

    private void atender(HttpExchange ex) throws IOException {
        String pedido;
        int codigo;
        String cuerpo;
        Map<String, String> cabeceras = new HashMap<>();
        synchronized (this) {
            String ruta = ex.getRequestURI().getPath();
            pedido = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String pin = sesiones.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
            try {
                codigo = 200;
                if (ruta.equals("/version.php")) {
                    cuerpo = datos.getJSONObject("version").toString();
                } else if (ruta.equals("/operador/operador_auth.php")) {
                    codigo = 302;
                    cuerpo = "";
                    String dado = pedido.startsWith("pin=") ? pedido.substring(4) : "";
                    // Como PHP, la respuesta al login trae siempre una cookie nueva, también con un
                    // PIN erróneo; esa sesión queda sin operador.
                    String id = UUID.randomUUID().toString().replace("-", "");
                    cabeceras.put("Set-Cookie", "PHPSESSID=" + id + "; path=/");
                    if (datos.getJSONObject("operadores").has(dado)) {
                        sesiones.put(id, dado);
                        cabeceras.put("Location", "panel.php");
                    } else {
                        cabeceras.put("Location", "login.php?error=1");
                    }
                } else if (pin == null) {
                    codigo = 401;
                    cuerpo = "{\"error\":\"sin sesión\"}";
                } else if (ruta.equals("/operador/api_partes_prueba.php")) {
                    cuerpo = partes(pin).toString();
                } else if (ruta.equals("/operador/api_prueba_start.php")) {
                    cuerpo = empezar(new JSONObject(pedido).optInt("parte_id", 0)).toString();
                } else if (ruta.equals("/operador/api_prueba_save.php")) {
                    cuerpo = guardar(new JSONObject(pedido)).toString();
                } else {
                    codigo = 404;
                    cuerpo = "";
                }
            } catch (JSONException e) {
                codigo = 400;
                cuerpo = "{\"ok\":false,\"error\":\"JSON no válido\"}";
            }
        }
        System.out.println("[taller] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + pedido + " -> " + codigo + " " + cabeceras + " " + cuerpo);
        for (Map.Entry<String, String> c : cabeceras.entrySet()) {
            ex.getResponseHeaders().add(c.getKey(), c.getValue());
        }
        // Sin keep-alive: cada petición de la app abre su propia conexión.
        ex.getResponseHeaders().add("Connection", "close");
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
        ex.close();
    }

    private JSONObject partes(String pin) throws JSONException {
        JSONObject lista = new JSONObject();
        JSONObject partes = datos.getJSONObject("partes");
        for (Iterator<String> it = partes.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject p = partes.getJSONObject(id);
            if (p.optBoolean("finalizada", false)) continue;
            JSONObject salida = new JSONObject().put("prueba_activa_id", p.optInt("prueba_activa_id", 0));
            for (String campo : CAMPOS) salida.put(campo, p.opt(campo));
            lista.put(id, salida);
        }
        boolean probador = datos.getJSONObject("operadores").getJSONObject(pin).optBoolean("es_probador", false);
        return new JSONObject().put("es_probador", probador).put("partes", lista);
    }

    private JSONObject empezar(int parteId) throws JSONException {
        JSONObject p = datos.getJSONObject("partes").optJSONObject(String.valueOf(parteId));
        if (p == null || p.optBoolean("finalizada", false)) {
            return new JSONObject().put("ok", false).put("error", "Parte " + parteId + " no disponible");
        }
        int id = p.optInt("prueba_activa_id", 0);
        if (id <= 0) {
            id = siguiente++;
            pruebas.put(String.valueOf(id), nuevaPrueba(parteId));
            p.put("prueba_activa_id", id);
        }
        return new JSONObject().put("ok", true).put("prueba_id", id);
    }

    private JSONObject guardar(JSONObject pedido) throws JSONException {
        int parteId = pedido.optInt("parte_id", 0);
        JSONObject p = datos.getJSONObject("partes").optJSONObject(String.valueOf(parteId));
        int pruebaId = pedido.optInt("prueba_id", 0);
        if (p == null || pruebaId <= 0 || p.optInt("prueba_activa_id", 0) != pruebaId) {
            return new JSONObject().put("ok", false).put("error", "La prueba " + pruebaId
                    + " no está abierta en el parte " + parteId);
        }
        JSONObject prueba = pruebas.getJSONObject(String.valueOf(pruebaId));
        JSONObject guardados = prueba.getJSONObject("datos");
        for (Iterator<String> it = pedido.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("muestras")) {
                JSONArray nuevas = pedido.getJSONArray(k);
                for (int i = 0; i < nuevas.length(); i++) prueba.getJSONArray("muestras").put(nuevas.get(i));
            } else if (!k.equals("prueba_id") && !k.equals("parte_id") && !k.equals("finalizar")) {
                guardados.put(k, pedido.get(k));
            }
        }
        if (pedido.optBoolean("finalizar", false)) {
            prueba.put("finalizada", true);
            p.put("prueba_activa_id", 0).put("finalizada", true);
        }
        return new JSONObject().put("ok", true);
    }

    private static String cookie(String cabecera) {
        if (cabecera == null) return null;
        for (String parte : cabecera.split(";")) {
            String c = parte.trim();
            if (c.startsWith("PHPSESSID=")) return c.substring("PHPSESSID=".length());
        }
        return null;
    }
}
