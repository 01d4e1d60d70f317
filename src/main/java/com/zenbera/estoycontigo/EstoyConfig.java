/*
 * Sends the report form's requests to the backend on a background thread and gives the parsed JSON
 * reply back on the main thread. post builds a URL-encoded body and postMultipart builds a
 * multipart body with optional files. Both pass a body writer to enviar, which opens the
 * connection, writes the body, reads the reply and decides ok. URL_BACKEND is a mutable static
 * that is read at each send, so changing it (as the tests do) redirects every later call.
 * distanciaMetros is a standalone haversine on a 6371 km sphere, and PuntoRondaItem holds one
 * round point as a spinner shows it.
 */
package com.zenbera.estoycontigo;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Backend calls of the report form, the distance between two positions and the round point type.
 * The backend answers each call with a JSON object {"ok": true|false, "msg": "...", "data": ...}.
 */
public final class EstoyConfig {

    /** Backend URL. By default the stand-in of stubs/ (java stubs/VigiaCentral.java) on this machine. */
    public static String URL_BACKEND = "http://localhost:8090/";

    /**
     * Only static members are used; the class is never instantiated.
     */
    private EstoyConfig() {}

    /** Runs on the main thread with the backend's answer: root is the parsed reply, or null. */
    public interface Respuesta {
        /**
         * ok is true only when root is non-null, because a reply that fails to parse or a failed
         * connection both leave ok false; msg is then an HTTP note or the exception text.
         */
        void onRespuesta(boolean ok, String msg, JSONObject root);
    }

    /**
     * enviar calls it once on the worker thread and closes the stream afterwards, so
     * implementations write the whole body and must not close it.
     */
    private interface Cuerpo {
        void escribir(OutputStream out) throws IOException;
    }

    /** Sends params form-encoded. */
    public static void post(Map<String, String> params, Respuesta cb) {
        // The lambda reads params only when the worker thread runs, so the caller must not change
        // the map after calling. A null key or value throws inside the worker and comes back
        // through cb as a failure.
        enviar("application/x-www-form-urlencoded", out -> {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // The separator goes only between pairs, so {accion=puntos_ronda, id_puesto=5}
                // becomes accion=puntos_ronda&id_puesto=5 (in the map's iteration order), and an
                // empty map sends an empty body.
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            out.write(sb.toString().getBytes("UTF-8"));
        }, cb);
    }

    /** Sends params as multipart/form-data fields, plus each file that exists as the part foto, video or audio. */
    public static void postMultipart(Map<String, String> params, File foto, File video, File audio, Respuesta cb) {
        // The boundary is EstoyContigo followed by the current milliseconds; the same string goes
        // in the Content-Type header and in every delimiter below.
        String limite = "EstoyContigo" + System.currentTimeMillis();
        enviar("multipart/form-data; boundary=" + limite, out -> {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Each field is its own part: the name header, a blank line, the value, then CRLF.
                // Names and values are written without any escaping.
                out.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                        + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
            // These are parallel arrays: position i pairs each file with its part name, in the
            // order foto, video, audio.
            File[] archivos = {foto, video, audio};
            String[] nombres = {"foto", "video", "audio"};
            for (int i = 0; i < archivos.length; i++) {
                // Null or nonexistent files are skipped, so any subset of the three, including
                // none, can be sent.
                if (archivos[i] == null || !archivos[i].exists()) continue;
                out.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + nombres[i] + "\"; filename=\""
                        + archivos[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // The file is streamed in 8 KB chunks instead of being loaded whole into memory.
                try (InputStream in = new FileInputStream(archivos[i])) {
                    copiar(in, out);
                }
                // The CRLF closes the file part before the next delimiter.
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter with a trailing -- ends the body; it is written even when no
            // field or file was sent.
            out.write(("--" + limite + "--\r\n").getBytes("UTF-8"));
        }, cb);
    }

    /** POSTs off the main thread; ok only for an HTTP success whose reply says ok. */
    private static void enviar(String tipo, Cuerpo cuerpo, Respuesta cb) {
        // The handler is tied to the main looper, so cb runs on the main thread whichever thread
        // called post.
        Handler principal = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            String msg;
            JSONObject root = null;
            try {
                // URL_BACKEND is read here, on the worker, at the moment of sending.
                HttpURLConnection con = (HttpURLConnection) new URL(URL_BACKEND).openConnection();
                con.setConnectTimeout(15000);
                // The 60 s read timeout covers slow replies to large video uploads; connecting
                // gets 15 s.
                con.setReadTimeout(60000);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", tipo);
                // The body must be fully written and the stream closed before getResponseCode
                // sends the request and waits for the reply.
                try (OutputStream out = con.getOutputStream()) {
                    cuerpo.escribir(out);
                }
                int codigo = con.getResponseCode();
                ByteArrayOutputStream txt = new ByteArrayOutputStream();
                // Codes below 400 are read from the input stream and others from the error stream.
                // The error stream can be null, hence the check, which leaves txt empty.
                try (InputStream in = codigo < 400 ? con.getInputStream() : con.getErrorStream()) {
                    if (in != null) copiar(in, txt);
                }
                try {
                    root = new JSONObject(txt.toString("UTF-8"));
                    // Both conditions are needed: for example HTTP 200 with
                    // {"ok":false,"msg":"Puesto inactivo"} yields ok false with that msg, and a
                    // 500 never counts as ok even if its body says ok.
                    ok = codigo / 100 == 2 && root.optBoolean("ok", false);
                    msg = root.optString("msg", "");
                } catch (Exception e) {
                    // A non-JSON reply, such as an HTML error page, keeps root null and reports
                    // the status code instead.
                    msg = "HTTP " + codigo + ": respuesta no válida del servidor";
                }
            } catch (Exception e) {
                // Connection, timeout and body-writing failures land here; an exception without a
                // message is reported by its toString.
                msg = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Effectively final copies are needed because the lambda below captures them.
            boolean okFinal = ok;
            String msgFinal = msg;
            JSONObject rootFinal = root;
            principal.post(() -> cb.onRespuesta(okFinal, msgFinal, rootFinal));
        }).start();
    }

    private static void copiar(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies until read signals end of stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /** Great-circle (haversine) distance in whole metres. */
    public static int distanciaMetros(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The Earth's radius is taken as 6371000 m, which gives about 111194.93 m per degree of
        // latitude. A shift of 30/111194.93 degrees north therefore rounds to 30 m.
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /** A round point of a puesto; latitud and longitud are null for an interior point. */
    public static class PuntoRondaItem {
        public final int idPunto, orden;
        public final String nombre;
        /**
         * These are boxed Doubles so that null can mark an interior point with no coordinates.
         */
        public final Double latitud, longitud;
        public final int radioMetros;
        public final String codigoQr;
        public final boolean requiereVideo;

        public PuntoRondaItem(int idPunto, int orden, String nombre, Double latitud, Double longitud,
                              int radioMetros, String codigoQr, boolean requiereVideo) {
            this.idPunto = idPunto;
            this.orden = orden;
            this.nombre = nombre;
            this.latitud = latitud;
            this.longitud = longitud;
            this.radioMetros = radioMetros;
            this.codigoQr = codigoQr;
            this.requiereVideo = requiereVideo;
        }

        /** The spinner's label. */
        @Override
        public String toString() {
            // For example, orden 1 and nombre Portería give "1. Portería".
            return orden + ". " + nombre;
        }
    }
}
