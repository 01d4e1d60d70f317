/*
 * Robolectric tests that open the report form MainActivity02 with a fixed guard session and drive
 * it as a guard would: header per event, round points, GPS distance, photo, video, audio and
 * dictation capture, the send button's enabling, and the effects of successful and failed sends.
 * Before each test a JDK HttpServer on a free local port is started and EstoyConfig.URL_BACKEND is
 * pointed at it. The server records every request body in recibidos and answers with puntos for a
 * round-points request or registro otherwise; tests reassign those strings to shape the reply.
 * Because sends run on a worker thread and answer on the main looper, esperar polls while idling
 * that looper.
 */
package com.zenbera.estoycontigo;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drives the report form as a guard would, against a local server that answers as the backend. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity02Test {

    /**
     * Point 11 is outdoors with coordinates, a 30 m radius and no QR code. Point 12 is an interior
     * point with null coordinates, QR code P-07 and requiere_video 1.
     */
    private static final String PUNTOS = "{\"ok\":true,\"data\":["
            + "{\"id_punto\":11,\"orden\":1,\"nombre\":\"Portería\",\"latitud\":4.5,\"longitud\":-74.25,\"radio_metros\":30,\"codigo_qr\":null,\"requiere_video\":0},"
            + "{\"id_punto\":12,\"orden\":2,\"nombre\":\"Sótano\",\"latitud\":null,\"longitud\":null,\"radio_metros\":15,\"codigo_qr\":\"P-07\",\"requiere_video\":1}]}";

    private HttpServer servidor;
    /**
     * The list is synchronized because the server's thread adds to it while the test thread reads
     * it.
     */
    private final List<String> recibidos = Collections.synchronizedList(new ArrayList<>());
    /**
     * The server handler reads this and registro at each request, so a test must assign them
     * before the request is made.
     */
    private String puntos = PUNTOS;
    private String registro = "{\"ok\":true,\"msg\":\"Registrado\"}";

    @Before
    public void iniciarBackend() throws Exception {
        // FileProvider keeps the first test's cache folder; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Port 0 lets the system pick a free port, so tests never collide on a fixed one.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", ex -> {
            // The body is decoded as ISO-8859-1, which maps each byte to one char. Multipart bytes
            // and file contents therefore survive unchanged for the contains checks.
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            recibidos.add(cuerpo);
            // Any body containing accion=puntos_ronda gets puntos; everything else, including the
            // multipart report, gets registro.
            byte[] r = (cuerpo.contains("accion=puntos_ronda") ? puntos : registro).getBytes(UTF_8);
            // The status is always 200, so success or failure in the app depends only on the
            // reply's ok field.
            ex.sendResponseHeaders(200, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        servidor.start();
        // This is set after start, so getAddress returns the port actually bound.
        EstoyConfig.URL_BACKEND = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    @After
    public void detenerBackend() {
        servidor.stop(0);
    }

    /**
     * setup runs create, start and resume, so the form is on screen when this returns. A puesto of
     * "0" is used where no round points matter and "5" where they are fetched.
     */
    private static MainActivity02 abrir(String evento, String puesto) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity02.class)
                .putExtra("idevento", evento).putExtra("usuario", "U7").putExtra("nmusuario", "Ana Ruiz")
                .putExtra("idconjunto", "3").putExtra("nmconjunto", "Torres del Parque")
                .putExtra("idpuesto", puesto).putExtra("nmpuesto", "Portería").putExtra("cargo", "2");
        return Robolectric.buildActivity(MainActivity02.class, it).setup().get();
    }

    private static void esperar(BooleanSupplier hecho) throws InterruptedException {
        // The loop makes up to 400 rounds of 10 ms sleeps, roughly 4 s plus idle time. Idling the
        // main looper each round runs the callbacks that EstoyConfig posted there.
        for (int i = 0; i < 400 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("sin respuesta a tiempo", hecho.getAsBoolean());
    }

    private static void permitir(String... permisos) {
        // This only grants the permissions in the shadow application; it does not call
        // onRequestPermissionsResult, so a pending request must be answered separately.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permisos);
    }

    private static String texto(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static Intent lanzado(Activity act) {
        // This takes the next intent the activity started for a result and removes it from the
        // shadow's queue.
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    /** Taps a button that opens the camera, which writes contenido to its output URI and answers. */
    private static void capturar(Activity act, int boton, byte[] contenido, int resultado) throws Exception {
        act.findViewById(boton).performClick();
        Intent it = lanzado(act);
        // The camera's target is the output URI the form put in the intent; it must come from the
        // app's FileProvider.
        Uri uri = it.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenbera.estoycontigo.fileprovider", uri.getAuthority());
        if (contenido != null) {
            // Writing through the content resolver puts the bytes in the file behind the URI, as a
            // camera app would. A null contenido simulates a camera that wrote nothing.
            try (OutputStream out = act.getContentResolver().openOutputStream(uri)) { out.write(contenido); }
        }
        // This delivers the result to the activity's onActivityResult with an empty data intent.
        shadowOf(act).receiveResult(it, resultado, new Intent());
    }

    /** Whether a multipart body holds the field with that value. */
    private static boolean campo(String cuerpo, String nombre, String valor) {
        // It matches the exact part layout that EstoyConfig.postMultipart writes; for example
        // campo(c, "punto", "12") looks for name="punto", CRLF CRLF, 12, CRLF.
        return cuerpo.contains("name=\"" + nombre + "\"\r\n\r\n" + valor + "\r\n");
    }

    private static byte[] jpeg(int ancho, int alto) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is all black, at the given size, encoded as JPEG.
        ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static File enCache(String prefijo) {
        // It returns the first cache file whose name starts with the prefix, or null when none
        // does.
        for (File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles())
            if (f.getName().startsWith(prefijo)) return f;
        return null;
    }

    @Test
    public void cabeceraSegunElEvento() {
        MainActivity02 act = abrir("1", "0");
        assertEquals("🟢 INICIO DE TURNO", texto(act, R.id.txtbienvenido));
        assertEquals(ContextCompat.getColor(act, R.color.nexus_status_online),
                ((ColorDrawable) act.findViewById(R.id.txtbienvenido).getBackground()).getColor());
        assertEquals("Torres del Parque · Portería", texto(act, R.id.txtnmconjunto));
        assertEquals("Ana Ruiz", texto(act, R.id.txtnmusuario));
        // Event 1 pre-fills a default message, which is why its send test below needs no typed
        // text.
        assertEquals("Inicio de turno sin novedad en el puesto.", texto(act, R.id.edtmensaje));

        act = abrir("6", "0");
        assertEquals("📍 REPORTE DE RONDA GPS", texto(act, R.id.txtbienvenido));
        EditText mensaje = act.findViewById(R.id.edtmensaje);
        assertEquals("", mensaje.getText().toString());
        assertEquals("Observaciones del recorrido o punto verificado...", mensaje.getHint().toString());

        // An unknown event id falls back to the generic title.
        assertEquals("REPORTE DE NOVEDAD", texto(abrir("9", "0"), R.id.txtbienvenido));
    }

    @Test
    public void puntosDeRondaEnElSelector() throws Exception {
        MainActivity02 act = abrir("6", "5");
        View card = act.findViewById(R.id.cardPuntoRonda);
        esperar(() -> card.getVisibility() == View.VISIBLE);
        // The fetch is the first request and is form-encoded with the puesto id from the intent.
        assertTrue(recibidos.get(0).contains("accion=puntos_ronda") && recibidos.get(0).contains("id_puesto=5"));
        Spinner spinner = act.findViewById(R.id.spnPuntosRonda);
        // Both points are listed and the first is selected. Its codigo_qr is null, so the QR field
        // stays hidden.
        assertEquals(2, spinner.getCount());
        assertEquals("1. Portería", spinner.getSelectedItem().toString());
        assertEquals("Radio autorizado: 30 m", texto(act, R.id.txtInfoPunto));
        assertEquals(View.GONE, act.findViewById(R.id.edtCodigoQr).getVisibility());

        // Selecting the interior point adds the no-GPS note and the video hint, and its QR code
        // shows the QR field.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio autorizado: 15 m · Punto interior (sin GPS)\n🎬 Este punto sugiere adjuntar video corto (máx. 15s).",
                texto(act, R.id.txtInfoPunto));
        assertEquals(View.VISIBLE, act.findViewById(R.id.edtCodigoQr).getVisibility());

        // Only rounds (6) and operational reports (2) offer the points.
        MainActivity02 admin = abrir("3", "5");
        // Event 3 still sends the fetch, the second request in recibidos. The sleep and idle let
        // its reply reach the main thread before checking that the card stays hidden.
        esperar(() -> recibidos.size() == 2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, admin.findViewById(R.id.cardPuntoRonda).getVisibility());

        // With an empty point list the card is still shown, but with a message instead of points.
        puntos = "{\"ok\":true,\"data\":[]}";
        MainActivity02 sinPuntos = abrir("6", "8");
        esperar(() -> sinPuntos.findViewById(R.id.cardPuntoRonda).getVisibility() == View.VISIBLE);
        assertTrue(texto(sinPuntos, R.id.txtInfoPunto).startsWith("Este puesto no tiene posiciones GPS"));
    }

    @Test
    public void gpsMideLaDistanciaAlPunto() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known fix sits exactly on point 11, so the first distance is 0 m.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, posicion(4.5, -74.25));
        MainActivity02 act = abrir("6", "5");
        // First run: the guard grants location in the system dialog.
        ShadowActivity.PermissionsRequest pedido = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);
        permitir(pedido.requestedPermissions);
        // Two results are passed, one for each permission in the request.
        act.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The fix is shown with six decimals.
        assertEquals("📡 GPS: 4.500000, -74.250000", texto(act, R.id.txtgps));
        esperar(() -> texto(act, R.id.txtInfoPunto).contains("Distancia"));
        assertEquals("Radio autorizado: 30 m · Distancia actual: 0 m (En rango ✓)", texto(act, R.id.txtInfoPunto));

        // 30 m north is still in range; 36 m is not.
        shadowOf(lm).simulateLocation(posicion(4.5 + 30 / 111194.93, -74.25));
        shadowOf(Looper.getMainLooper()).idle();
        // A distance equal to the 30 m radius is shown as in range.
        assertTrue(texto(act, R.id.txtInfoPunto).endsWith("Distancia actual: 30 m (En rango ✓)"));
        shadowOf(lm).simulateLocation(posicion(4.5 + 36 / 111194.93, -74.25));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texto(act, R.id.txtInfoPunto).endsWith("Distancia actual: 36 m (Fuera de radio)"));
    }

    /**
     * This clock is static, so it keeps growing across tests.
     */
    private static long reloj;

    private static Location posicion(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Updates come every 4 s at most.
        l.setElapsedRealtimeNanos(reloj += 5_000_000_000L);
        return l;
    }

    @Test
    public void fotoSeReduceYSePrevisualiza() throws Exception {
        MainActivity02 act = abrir("2", "0");
        act.findViewById(R.id.btncamara).performClick();
        // Without the permission the first tap only asks for CAMERA.
        assertTrue(shadowOf(act).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));

        permitir(Manifest.permission.CAMERA);
        capturar(act, R.id.btncamara, jpeg(4000, 2000), Activity.RESULT_OK);
        assertTrue(texto(act, R.id.txtMediaEstado).contains("📷 Foto lista"));
        BufferedImage escrita = ImageIO.read(enCache("ec_foto_opt_"));
        // The 4000×2000 capture is scaled to 1280×640, keeping the 2:1 ratio, and saved under the
        // ec_foto_opt_ prefix.
        assertEquals(1280, escrita.getWidth());
        assertEquals(640, escrita.getHeight());
        assertNotNull(((ImageView) act.findViewById(R.id.imgreporte)).getDrawable());
    }

    @Test
    public void videoCortoConLimiteDeTamano() throws Exception {
        permitir(Manifest.permission.CAMERA);
        MainActivity02 act = abrir("2", "0");
        act.findViewById(R.id.btnvideo).performClick();
        Intent it = lanzado(act);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, it.getAction());
        // The video intent caps the recording at 15 s. A cancel with null data is sent first and
        // must be handled.
        assertEquals(15, it.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        shadowOf(act).receiveResult(it, Activity.RESULT_CANCELED, null);

        capturar(act, R.id.btnvideo, new byte[1024 * 1024], Activity.RESULT_OK);
        // 1024×1024 bytes is shown as 1.0 MB.
        assertEquals("🎬 Video listo (1.0 MB)", texto(act, R.id.txtMediaEstado));

        capturar(act, R.id.btnvideo, new byte[21 * 1024 * 1024], Activity.RESULT_OK);
        // A 21 MB video is refused with a toast about the 20 MB limit and is not kept as evidence.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El video supera los 20 MB"));
        assertFalse(texto(act, R.id.txtMediaEstado).contains("Video"));

        capturar(act, R.id.btnvideo, new byte[1024], Activity.RESULT_OK);
        capturar(act, R.id.btnvideo, null, Activity.RESULT_CANCELED);
        // After a cancelled capture the status shows no video, even though one was captured just
        // before.
        assertFalse(texto(act, R.id.txtMediaEstado).contains("Video"));
    }

    @Test
    public void notaDeAudio() throws Exception {
        MainActivity02 act = abrir("2", "0");
        Button audio = act.findViewById(R.id.btnaudio);
        audio.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);

        permitir(Manifest.permission.RECORD_AUDIO);
        audio.performClick();
        assertEquals("⏹️ PARAR", audio.getText().toString());
        ShadowMediaRecorder grabadora = shadowOf((MediaRecorder) ReflectionHelpers.getField(act, "mediaRecorder"));
        // The recording is capped at 30000 ms.
        assertEquals(30000, grabadora.getMaxDuration());
        // The shadow recorder writes nothing, so bytes are put in its output file by hand before
        // stopping.
        try (OutputStream out = new FileOutputStream(grabadora.getOutputPath())) { out.write(new byte[512]); }
        audio.performClick();
        assertEquals("🎙️ AUDIO", audio.getText().toString());
        assertEquals("🎙️ Audio listo", texto(act, R.id.txtMediaEstado));

        // Stopped right after it starts, stop() fails; the recorder is still released.
        audio.performClick();
        MediaRecorder sinDatos = new MediaRecorder(act) {
            @Override public void stop() { throw new IllegalStateException("sin datos"); }
        };
        ReflectionHelpers.setField(act, "mediaRecorder", sinDatos);
        audio.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(sinDatos).getState());
    }

    @Test
    public void dictadoSeAgregaAlMensaje() {
        MainActivity02 act = abrir("2", "0");
        ((EditText) act.findViewById(R.id.edtmensaje)).setText("Ronda");
        act.findViewById(R.id.btndictar).performClick();
        Intent it = lanzado(act);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, it.getAction());
        ArrayList<String> oido = new ArrayList<>(List.of("sin novedad", "sin necesidad"));
        shadowOf(act).receiveResult(it, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, oido));
        // Only the first recognition result is appended, after a space.
        assertEquals("Ronda sin novedad", texto(act, R.id.edtmensaje));
    }

    @Test
    public void enviarPideTextoYEvidencia() throws Exception {
        permitir(Manifest.permission.CAMERA);
        MainActivity02 act = abrir("2", "0");
        Button enviar = act.findViewById(R.id.btngrabar);
        EditText mensaje = act.findViewById(R.id.edtmensaje);
        // Event 2 starts with an empty message, so sending needs both non-blank text and a piece
        // of evidence; text alone is not enough.
        assertFalse(enviar.isEnabled());
        mensaje.setText("Puerta abierta");
        assertFalse(enviar.isEnabled());
        capturar(act, R.id.btnvideo, new byte[100], Activity.RESULT_OK);
        assertTrue(enviar.isEnabled());
        // Whitespace-only text counts as blank.
        mensaje.setText("   ");
        assertFalse(enviar.isEnabled());
    }

    @Test
    public void inicioDeTurnoSeEnviaYActivaElTurno() throws Exception {
        permitir(Manifest.permission.CAMERA);
        MainActivity02 act = abrir("1", "0");
        capturar(act, R.id.btnvideo, "VIDEO".getBytes(UTF_8), Activity.RESULT_OK);
        File video = enCache("ec_vid_");
        act.findViewById(R.id.btngrabar).performClick();
        // Success finishes the activity, so isFinishing marks that the reply was handled.
        esperar(act::isFinishing);

        // This is the first request because event 1 with puesto 0 makes no round-points fetch.
        String cuerpo = recibidos.get(0);
        // The array holds field and value pairs. ubicacion is empty because no fix was given, and
        // punto is 0 with no point selected.
        String[] campos = {"accion", "registrar_evento", "vigilante", "U7", "cliente", "3", "puesto", "0", "ubicacion", "",
                "mensaje", "Inicio de turno sin novedad en el puesto.", "idevento", "1", "idcargo", "2", "punto", "0"};
        for (int i = 0; i < campos.length; i += 2) assertTrue(campos[i], campo(cuerpo, campos[i], campos[i + 1]));
        // The video part carries the raw bytes written by capturar.
        assertTrue(cuerpo.contains("name=\"video\"; filename=\"" + video.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\nVIDEO\r\n"));
        // After a successful send the video file is deleted.
        assertFalse(video.exists());
        assertEquals("Reporte registrado en Vigía Central.", ShadowToast.getTextOfLatestToast());
        SharedPreferences sp = act.getSharedPreferences("EstoyContigoPrefs", Context.MODE_PRIVATE);
        // Starting a shift stores it as active for this user.
        assertTrue(sp.getBoolean("turno_activo", false));
        assertEquals("U7", sp.getString("usuario_activo", ""));
    }

    @Test
    public void cierreDeTurnoVuelveAlInicio() throws Exception {
        permitir(Manifest.permission.CAMERA);
        MainActivity02 act = abrir("4", "0");
        capturar(act, R.id.btnvideo, new byte[100], Activity.RESULT_OK);
        act.findViewById(R.id.btngrabar).performClick();
        esperar(act::isFinishing);
        assertFalse(act.getSharedPreferences("EstoyContigoPrefs", Context.MODE_PRIVATE).getBoolean("turno_activo", true));
        // Closing a shift clears the active flag and returns to MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        Intent inicio = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
        assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void puntoConVideoSugeridoPreguntaAntesDeEnviar() throws Exception {
        permitir(Manifest.permission.CAMERA);
        MainActivity02 act = abrir("6", "5");
        esperar(() -> act.findViewById(R.id.cardPuntoRonda).getVisibility() == View.VISIBLE);
        ((Spinner) act.findViewById(R.id.spnPuntosRonda)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) act.findViewById(R.id.edtCodigoQr)).setText("P-07");
        ((EditText) act.findViewById(R.id.edtmensaje)).setText("Sin novedad");
        capturar(act, R.id.btncamara, jpeg(64, 48), Activity.RESULT_OK);

        // Point 12 suggests video but only a photo was taken, so sending first asks; the negative
        // button offers to record, and the positive one sends anyway.
        act.findViewById(R.id.btngrabar).performClick();
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Grabar video", aviso.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(act::isFinishing);
        // This is index 1 because index 0 is the round-points fetch.
        String cuerpo = recibidos.get(1);
        // The typed QR code is appended to the message, and punto carries the selected point's id.
        assertTrue(campo(cuerpo, "mensaje", "Sin novedad [QR: P-07]"));
        assertTrue(campo(cuerpo, "punto", "12"));
        assertTrue(cuerpo.contains("name=\"foto\"; filename=\"ec_foto_opt_"));
    }

    @Test
    public void envioFallidoConservaLosArchivos() throws Exception {
        permitir(Manifest.permission.CAMERA);
        registro = "{\"ok\":false,\"msg\":\"Puesto inactivo\"}";
        MainActivity02 act = abrir("2", "0");
        ((EditText) act.findViewById(R.id.edtmensaje)).setText("Puerta abierta");
        capturar(act, R.id.btnvideo, new byte[100], Activity.RESULT_OK);
        Button enviar = act.findViewById(R.id.btngrabar);
        enviar.performClick();
        // A reply with ok false re-enables the button. The message comes from the reply, the files
        // are kept and the form stays open for a retry.
        esperar(() -> enviar.isEnabled());
        assertEquals("Error al enviar: Puesto inactivo", ShadowToast.getTextOfLatestToast());
        assertEquals("ENVIAR REPORTE", enviar.getText().toString());
        assertTrue(enCache("ec_vid_").exists());
        assertFalse(act.isFinishing());

        // With the server stopped, the retry fails at the connection.
        servidor.stop(0);
        // Toasts are reset so the next check sees only the new toast.
        ShadowToast.reset();
        enviar.performClick();
        esperar(() -> enviar.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al enviar: "));
        assertTrue(enCache("ec_vid_").exists());
    }

    @Test
    public void regresarCierraElFormulario() {
        MainActivity02 act = abrir("2", "0");
        act.findViewById(R.id.btnregresar).performClick();
        assertTrue(act.isFinishing());
    }
}
