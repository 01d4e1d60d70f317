/*
 * Builds and sends one guard event report. Intent extras choose the event type, which sets the
 * header and any preset message, and give the user, client and post whose patrol points are loaded
 * from the backend. Location updates, the selected point and the photo, video and audio files in
 * the cache feed a shared set of fields that the info text, the status line and the send-button
 * check read. On send, the text, QR value, ids, location and media go up in one multipart post. On
 * success the cache files are deleted, shift start or close is saved to shared preferences, and
 * the screen closes.
 */
package com.zenbera.estoycontigo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity02 extends AppCompatActivity {

    // ── Request codes ──
    private static final int REQ_CAMERA_PHOTO = 201;
    private static final int REQ_CAMERA_VIDEO = 202;
    private static final int REQ_SPEECH       = 203;
    private static final int REQ_PERMISSIONS  = 204;

    // ── UI ──
    private TextView txtbienvenido, txtnmconjunto, txtnmusuario, txtgps;
    private MaterialCardView cardPuntoRonda;
    private Spinner spnPuntosRonda;
    private TextView txtInfoPunto;
    private EditText edtCodigoQr, edtmensaje;
    private Button btndictar, btncamara, btnvideo, btnaudio, btngrabar, btnregresar;
    private TextView txtMediaEstado;
    private ImageView imgreporte;

    // ── Datos del intent ──
    private String xIdevento  = "2";
    private String xUsuario   = "";
    private String xNmUsuario = "";
    private String xIdConjunto = "0";
    private String xNmConjunto = "";
    /**
     * "0" means no post; cargarPuntosRonda skips the backend call for it, and it is sent as is in
     * the report.
     */
    private String xIdPuesto  = "0";
    private String xNmPuesto  = "";
    private String xCargo     = "0";
    private String xDeviceId  = "";
    /**
     * Stays empty until the first location fix, so a report sent before any fix carries an empty
     * location.
     */
    private String xGps       = "";

    /**
     * Null until a fix arrives; actualizarInfoPunto shows a distance only when these and the
     * point's coordinates are all set.
     */
    private Double latActual = null, lngActual = null;
    private final List<EstoyConfig.PuntoRondaItem> listaPuntos = new ArrayList<>();
    /**
     * Null when no points were loaded or the spinner position is out of range; the report then
     * sends point "0".
     */
    private EstoyConfig.PuntoRondaItem puntoSel = null;

    // ── Multimedia (solo temporales en caché) ──
    private File   fotoArchivoRaw        = null;
    private File   fotoArchivoComprimida = null;
    private File   videoArchivo          = null;
    private File   audioArchivo          = null;

    // ── Audio ──
    private MediaRecorder mediaRecorder = null;
    /**
     * True only between a successful start() and detenerGrabacionAudio; alternarAudio uses it to
     * decide whether a tap starts or stops recording.
     */
    private boolean grabandoAudio       = false;

    // ── GPS ──
    private LocationManager locationManager = null;
    /**
     * Receives both live updates and the last known location that iniciarGps passes in directly,
     * so the distance text appears before the first fresh fix.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latActual = location.getLatitude();
            lngActual = location.getLongitude();
            // Locale.US keeps the decimal point a period on any device language, so 4.6097102 and
            // -74.0817500 become "4.609710, -74.081750" with six decimals.
            xGps = String.format(Locale.US, "%.6f, %.6f", latActual, lngActual);
            txtgps.setText("📡 GPS: " + xGps);
            txtgps.setTextColor(ContextCompat.getColor(MainActivity02.this, R.color.nexus_status_online));
            actualizarInfoPunto();
            validarFormulario();
        }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main02);
        // With edge-to-edge drawing the root view is padded by the system bar insets so content
        // stays clear of the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // ── Vincular vistas ──
        txtbienvenido     = findViewById(R.id.txtbienvenido);
        txtnmconjunto     = findViewById(R.id.txtnmconjunto);
        txtnmusuario      = findViewById(R.id.txtnmusuario);
        txtgps            = findViewById(R.id.txtgps);
        cardPuntoRonda    = findViewById(R.id.cardPuntoRonda);
        spnPuntosRonda    = findViewById(R.id.spnPuntosRonda);
        txtInfoPunto      = findViewById(R.id.txtInfoPunto);
        edtCodigoQr       = findViewById(R.id.edtCodigoQr);
        edtmensaje        = findViewById(R.id.edtmensaje);
        btndictar         = findViewById(R.id.btndictar);
        btncamara         = findViewById(R.id.btncamara);
        btnvideo          = findViewById(R.id.btnvideo);
        btnaudio          = findViewById(R.id.btnaudio);
        txtMediaEstado    = findViewById(R.id.txtMediaEstado);
        imgreporte        = findViewById(R.id.imgreporte);
        btngrabar         = findViewById(R.id.btngrabar);
        btnregresar       = findViewById(R.id.btnregresar);

        // ── Device ID ──
        xDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can come back null, and the empty string keeps the "dispositivo" parameter
        // non-null.
        if (xDeviceId == null) xDeviceId = "";

        // ── Datos del intent ──
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            xIdevento   = extras.getString("idevento",   "2");
            xUsuario    = extras.getString("usuario",    "");
            xNmUsuario  = extras.getString("nmusuario",  "");
            xIdConjunto = extras.getString("idconjunto", "0");
            xNmConjunto = extras.getString("nmconjunto", "");
            xIdPuesto   = extras.getString("idpuesto",   "0");
            xNmPuesto   = extras.getString("nmpuesto",   "");
            xCargo      = extras.getString("cargo",      "0");
        }

        txtnmconjunto.setText(xNmConjunto + " · " + xNmPuesto);
        txtnmusuario.setText(xNmUsuario);
        // Runs before the text watcher is attached, so the preset message for events "1" and "4"
        // does not trigger validation; the validarFormulario call at the end of onCreate covers
        // it.
        configurarCabeceraEvento();

        // ── Spinner de puntos ──
        spnPuntosRonda.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check guards against a position that the current listaPuntos does not
                // hold, falling back to no selection.
                puntoSel = (position >= 0 && position < listaPuntos.size()) ? listaPuntos.get(position) : null;
                actualizarInfoPunto();
                validarFormulario();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // ── Revalidar el formulario al escribir ──
        edtmensaje.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each keystroke re-runs the send check, so the button enables as soon as the message
            // is non-blank and evidence exists.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { validarFormulario(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // ── Listeners botones ──
        btndictar.setOnClickListener(v -> iniciarDictado());
        btncamara.setOnClickListener(v -> tomarFoto());
        btnvideo.setOnClickListener(v -> grabarVideoCorto());
        btnaudio.setOnClickListener(v -> alternarAudio());
        btngrabar.setOnClickListener(v -> enviarReporte());
        btnregresar.setOnClickListener(v -> finish());

        // Without location permission, iniciarGps only requests it and returns, without
        // registering any updates; onRequestPermissionsResult calls it again once it is granted.
        iniciarGps();
        // The backend load finishes later in its callback, so the spinner and point card fill in
        // after onCreate returns.
        cargarPuntosRonda();
        actualizarEstadoMultimedia();
        // Sets the first state of the send button, which is disabled at start unless a preset
        // message and existing evidence are both present.
        validarFormulario();
    }

    // ─────────────────────────────────────────────
    // Cabecera de acuerdo al evento
    // ─────────────────────────────────────────────
    private void configurarCabeceraEvento() {
        // Event ids not listed here leave the header and message as the layout defines them.
        switch (xIdevento) {
            case "1":
                txtbienvenido.setText("🟢 INICIO DE TURNO");
                txtbienvenido.setBackgroundColor(ContextCompat.getColor(this, R.color.nexus_status_online));
                edtmensaje.setText("Inicio de turno sin novedad en el puesto.");
                break;
            case "6":
                txtbienvenido.setText("📍 REPORTE DE RONDA GPS");
                txtbienvenido.setBackgroundColor(ContextCompat.getColor(this, R.color.nexus_gold));
                edtmensaje.setHint("Observaciones del recorrido o punto verificado...");
                break;
            case "2":
                txtbienvenido.setText("📝 NOVEDAD OPERATIVA");
                txtbienvenido.setBackgroundColor(ContextCompat.getColor(this, R.color.nexus_cyan_accent));
                break;
            case "3":
                txtbienvenido.setText("📂 NOVEDAD ADMINISTRATIVA");
                txtbienvenido.setBackgroundColor(ContextCompat.getColor(this, R.color.nexus_blue_accent));
                break;
            case "4":
                txtbienvenido.setText("🔒 ENTREGA / CIERRE DE TURNO");
                txtbienvenido.setBackgroundColor(ContextCompat.getColor(this, R.color.nexus_amber));
                edtmensaje.setText("Entrega de puesto y elementos de dotación sin novedad.");
                break;
        }
    }

    // ─────────────────────────────────────────────
    // Cargar puntos de ronda desde el backend
    // ─────────────────────────────────────────────
    private void cargarPuntosRonda() {
        // The post id is required by the "puntos_ronda" request, so without one no points load and
        // the card stays as laid out.
        if ("0".equals(xIdPuesto) || xIdPuesto.isEmpty()) return;
        Map<String, String> params = new HashMap<>();
        params.put("accion", "puntos_ronda");
        params.put("id_puesto", xIdPuesto);

        EstoyConfig.post(params, (ok, msg, root) -> {
            // On a failed call or a missing body the current list and spinner are left unchanged.
            if (!ok || root == null) return;
            JSONArray arr = root.optJSONArray("data");
            listaPuntos.clear();
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) continue;
                    // isNull is checked first because optDouble returns NaN for a JSON null; a
                    // null coordinate marks an indoor point without GPS, which actualizarInfoPunto
                    // reports as such.
                    Double lat = obj.isNull("latitud")   ? null : obj.optDouble("latitud");
                    Double lng = obj.isNull("longitud")  ? null : obj.optDouble("longitud");
                    // Missing fields fall back to order i+1, name "Punto", a 30 m radius, an empty
                    // QR code and no video; "requiere_video" counts only when it equals 1.
                    listaPuntos.add(new EstoyConfig.PuntoRondaItem(
                            obj.optInt("id_punto", 0),
                            obj.optInt("orden", i + 1),
                            obj.optString("nombre", "Punto"),
                            lat, lng,
                            obj.optInt("radio_metros", 30),
                            obj.isNull("codigo_qr") ? "" : obj.optString("codigo_qr", ""),
                            obj.optInt("requiere_video", 0) == 1
                    ));
                }
            }
            // The spinner appears only for events "6" and "2" and starts on the first point. For
            // event "6" with no points the card still shows, with a notice in place of the
            // spinner.
            if (!listaPuntos.isEmpty() && ("6".equals(xIdevento) || "2".equals(xIdevento))) {
                ArrayAdapter<EstoyConfig.PuntoRondaItem> adp = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, listaPuntos);
                spnPuntosRonda.setAdapter(adp);
                cardPuntoRonda.setVisibility(View.VISIBLE);
                puntoSel = listaPuntos.get(0);
                actualizarInfoPunto();
            } else if ("6".equals(xIdevento)) {
                // Sin puntos GPS configurados: mostrar aviso en ronda
                cardPuntoRonda.setVisibility(View.VISIBLE);
                txtInfoPunto.setText("Este puesto no tiene posiciones GPS configuradas aún. Puede reportar el recorrido con ubicación GPS actual.");
            }
        });
    }

    private void actualizarInfoPunto() {
        if (puntoSel == null) return;
        StringBuilder sb = new StringBuilder();
        // For a 30 m radius and a 42 m distance the text reads "Radio autorizado: 30 m · Distancia
        // actual: 42 m (Fuera de radio)"; the comparison is inclusive, so exactly 30 m counts as
        // in range.
        sb.append("Radio autorizado: ").append(puntoSel.radioMetros).append(" m");
        if (puntoSel.latitud != null && puntoSel.longitud != null && latActual != null && lngActual != null) {
            int dist = EstoyConfig.distanciaMetros(latActual, lngActual, puntoSel.latitud, puntoSel.longitud);
            sb.append(" · Distancia actual: ").append(dist).append(" m");
            sb.append(dist <= puntoSel.radioMetros ? " (En rango ✓)" : " (Fuera de radio)");
        } else if (puntoSel.latitud == null) {
            sb.append(" · Punto interior (sin GPS)");
        }
        if (puntoSel.requiereVideo) {
            sb.append("\n🎬 Este punto sugiere adjuntar video corto (máx. 15s).");
        }
        txtInfoPunto.setText(sb.toString());
        // The QR field appears only for points that have a code; the typed value is not compared
        // with codigoQr here but is appended to the message in ejecutarEnvio.
        edtCodigoQr.setVisibility(puntoSel.codigoQr.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ─────────────────────────────────────────────
    // GPS
    // ─────────────────────────────────────────────
    private void iniciarGps() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQ_PERMISSIONS);
                return;
            }
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // The GPS provider's last fix is tried first, then the network provider's, so a
                // stored position seeds the distance at once.
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last == null) last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null) locationListener.onLocationChanged(last);

                // Updates come at most every 4000 ms and only after 5 m of movement; both
                // providers feed the same listener, so the latest fix from either one wins.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 5, locationListener);
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 5, locationListener);
            }
        } catch (Exception e) {
            // Catches any error from the location calls, such as a disabled provider or a security
            // error, and shows a hint in place of a position.
            txtgps.setText("📡 GPS no disponible: active ubicación.");
        }
    }

    /**
     * locationManager is set only after the permission check passes, so the null test keeps a
     * second result from registering updates twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A location grant starts the updates that iniciarGps could not register before it.
        if (locationManager == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) iniciarGps();
    }

    // ─────────────────────────────────────────────
    // Cámara (foto real con FileProvider)
    // ─────────────────────────────────────────────
    private void tomarFoto() {
        // When the permission is missing the request is made and the capture does not start; the
        // user has to tap again after granting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSIONS);
            return;
        }
        try {
            fotoArchivoRaw = new File(getCacheDir(), "ec_foto_" + System.currentTimeMillis() + ".jpg");
            // getUriForFile throws when the authority or cache path is not configured for the
            // provider, which the catch below turns into a toast.
            Uri uri = FileProvider.getUriForFile(this, "com.zenbera.estoycontigo.fileprovider", fotoArchivoRaw);
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The grant flags let the camera app write the full image into the cache file through
            // the content URI.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(it, REQ_CAMERA_PHOTO);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo abrir la cámara: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ─────────────────────────────────────────────
    // Video corto (máx. 15 s)
    // ─────────────────────────────────────────────
    private void grabarVideoCorto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSIONS);
            return;
        }
        try {
            // Each capture uses a new timestamped file, and the field then points to it for
            // onActivityResult, the status line and the upload.
            videoArchivo = new File(getCacheDir(), "ec_vid_" + System.currentTimeMillis() + ".mp4");
            Uri uri = FileProvider.getUriForFile(this, "com.zenbera.estoycontigo.fileprovider", videoArchivo);
            Intent it = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The camera app is asked for at most 15 s, low quality (0) and 18 × 1024 × 1024 =
            // 18,874,368 bytes; onActivityResult checks the size again.
            it.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
            it.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            it.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 18L * 1024 * 1024); // 18 MB
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(it, REQ_CAMERA_VIDEO);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo iniciar grabación de video: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ─────────────────────────────────────────────
    // Audio (nota de voz opcional, máx. 30 s)
    // ─────────────────────────────────────────────
    private void alternarAudio() {
        // A tap while recording stops and keeps the clip without rechecking permission.
        if (grabandoAudio) { detenerGrabacionAudio(); return; }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_PERMISSIONS);
            return;
        }
        try {
            // MPEG-4 with AAC at 64,000 bit/s for up to 30,000 ms gives at most about 64,000 × 30
            // / 8 = 240,000 bytes of audio.
            audioArchivo = new File(getCacheDir(), "ec_aud_" + System.currentTimeMillis() + ".m4a");
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires source, then format, then encoder and output file to be set
            // before prepare(), so this order has to be kept.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(64000);
            mediaRecorder.setAudioSamplingRate(22050);
            mediaRecorder.setMaxDuration(30000); // 30 segundos
            mediaRecorder.setOutputFile(audioArchivo.getAbsolutePath());
            // When the 30 s limit is hit the recorder stops on its own, and this listener
            // finalizes the file and resets the button.
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    detenerGrabacionAudio();
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The flag is set only after start() succeeds, so a failed start never leaves the
            // screen in the recording state.
            grabandoAudio = true;
            btnaudio.setText("⏹️ PARAR");
            Toast.makeText(this, "Grabando nota de voz (máx. 30s)...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Clearing audioArchivo keeps a file that never recorded from being attached. The
            // recorder is released so the microphone is free again.
            if (mediaRecorder != null) { mediaRecorder.release(); mediaRecorder = null; }
            grabandoAudio = false;
            audioArchivo = null;
            Toast.makeText(this, "No se pudo iniciar micrófono.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * stop() can throw, for example when it is called right after start(). The audio is then
     * discarded. The finally block always releases and resets the recorder and the button, so the
     * next tap starts a new recording.
     */
    private void detenerGrabacionAudio() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (Exception ignored) {
            // Si falla la detención, el audio se descarta.
            audioArchivo = null;
        } finally {
            if (mediaRecorder != null) mediaRecorder.release();
            mediaRecorder = null;
            grabandoAudio = false;
            btnaudio.setText("🎙️ AUDIO");
            // Refreshes the status line so a finished, non-empty recording shows as ready; audio
            // does not count as evidence, so the send check is not re-run.
            actualizarEstadoMultimedia();
        }
    }

    // ─────────────────────────────────────────────
    // Dictado por voz
    // ─────────────────────────────────────────────
    private void iniciarDictado() {
        try {
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Asks for Colombian Spanish free-form recognition; a device without a recognizer
            // throws on start, which the catch turns into a toast.
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-CO");
            it.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dicte la novedad del puesto...");
            startActivityForResult(it, REQ_SPEECH);
        } catch (Exception e) {
            Toast.makeText(this, "Dictado por voz no disponible en este equipo.", Toast.LENGTH_SHORT).show();
        }
    }

    // ─────────────────────────────────────────────
    // Resultado de actividades (cámara / dictado)
    // ─────────────────────────────────────────────
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful capture whose file exists is processed; a cancelled capture changes
        // nothing, so an earlier photo stays attached.
        if (requestCode == REQ_CAMERA_PHOTO && resultCode == RESULT_OK && fotoArchivoRaw != null && fotoArchivoRaw.exists()) {
            Bitmap bmp = comprimirFoto(fotoArchivoRaw);
            if (bmp != null) {
                imgreporte.setImageBitmap(bmp);
                // Clearing the tint lets the photo show in its own colors in place of a tinted
                // placeholder.
                imgreporte.setImageTintList(null);
            }
            actualizarEstadoMultimedia();
            validarFormulario();

        } else if (requestCode == REQ_CAMERA_VIDEO) {
            // A cancelled capture, a missing file or an empty file clears the video reference,
            // which drops any earlier clip from the report.
            if (resultCode == RESULT_OK && videoArchivo != null && videoArchivo.exists() && videoArchivo.length() > 0) {
                // 20 × 1024 × 1024 = 20,971,520 bytes; a larger clip is deleted and the user is
                // asked to record again.
                if (videoArchivo.length() > 20L * 1024 * 1024) {
                    Toast.makeText(this, "El video supera los 20 MB permitidos. Grabe un clip más corto (máx. 15s).", Toast.LENGTH_LONG).show();
                    videoArchivo.delete();
                    videoArchivo = null;
                }
            } else {
                videoArchivo = null;
            }
            actualizarEstadoMultimedia();
            validarFormulario();

        } else if (requestCode == REQ_SPEECH && resultCode == RESULT_OK && data != null) {
            ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (res != null && !res.isEmpty()) {
                String actual = edtmensaje.getText().toString().trim();
                // Appends the top recognition result after a space, so "Sin novedad" plus "puerta
                // cerrada" becomes "Sin novedad puerta cerrada"; setText also fires the text
                // watcher and re-runs validation.
                edtmensaje.setText(actual.isEmpty() ? res.get(0) : actual + " " + res.get(0));
            }
        }
    }

    /** Redimensiona y comprime la foto. */
    private Bitmap comprimirFoto(File rawFile) {
        try {
            int maxDim = 1280;
            // The photo is decoded at the largest power-of-two reduction that keeps its longer
            // side at or above maxDim, so a high-resolution capture is never decoded at full size.
            BitmapFactory.Options opc = new BitmapFactory.Options();
            opc.inJustDecodeBounds = true;
            opc.inSampleSize = 1;
            BitmapFactory.decodeFile(rawFile.getAbsolutePath(), opc);
            while (Math.max(opc.outWidth, opc.outHeight) / (opc.inSampleSize * 2) >= maxDim) opc.inSampleSize *= 2;
            opc.inJustDecodeBounds = false;
            Bitmap orig = BitmapFactory.decodeFile(rawFile.getAbsolutePath(), opc);
            if (orig == null) return null;
            // The longer side is capped at 1280 px and the aspect ratio is kept. For example,
            // 4000x3000 is decoded at 2000x1500, and a scale of min(0.64, 0.8533) = 0.64 gives
            // 1280x960. Images already within the cap are not resized.
            int w = orig.getWidth(), h = orig.getHeight();
            Bitmap escalado = orig;
            if (w > maxDim || h > maxDim) {
                float esc = Math.min((float) maxDim / w, (float) maxDim / h);
                escalado = Bitmap.createScaledBitmap(orig, Math.round(w * esc), Math.round(h * esc), true);
            }
            // The JPEG at quality 78 is written to its own timestamped file, which becomes the
            // upload and the photo evidence, while the returned bitmap is only the preview.
            fotoArchivoComprimida = new File(getCacheDir(), "ec_foto_opt_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(fotoArchivoComprimida)) {
                escalado.compress(Bitmap.CompressFormat.JPEG, 78, fos);
            }
            return escalado;
        } catch (Exception e) {
            return null;
        }
    }

    private void actualizarEstadoMultimedia() {
        List<String> tags = new ArrayList<>();
        if (fotoArchivoComprimida != null && fotoArchivoComprimida.exists()) tags.add("📷 Foto lista");
        if (videoArchivo != null && videoArchivo.exists())
            tags.add(String.format(Locale.US, "🎬 Video listo (%.1f MB)", videoArchivo.length() / (1024.0 * 1024)));
        // An audio file needs a non-zero length, because a recording that fails to stop is
        // discarded.
        if (audioArchivo != null && audioArchivo.exists() && audioArchivo.length() > 0)
            tags.add("🎙️ Audio listo");
        txtMediaEstado.setText(tags.isEmpty() ? "Adjunte fotografía o video corto (máx. 15s) como evidencia." : String.join("  ·  ", tags));
    }

    // ─────────────────────────────────────────────
    // Validación del formulario
    // ─────────────────────────────────────────────
    private void validarFormulario() {
        boolean tieneTexto     = !edtmensaje.getText().toString().trim().isEmpty();
        boolean tieneEvidencia = (fotoArchivoComprimida != null && fotoArchivoComprimida.exists())
                              || (videoArchivo          != null && videoArchivo.exists());
        // Sending needs a non-blank message plus a compressed photo or a video; audio alone is not
        // enough. The dimmed alpha shows the disabled state.
        boolean listo = tieneTexto && tieneEvidencia;
        btngrabar.setEnabled(listo);
        btngrabar.setAlpha(listo ? 1.0f : 0.45f);
    }

    // ─────────────────────────────────────────────
    // Enviar reporte
    // ─────────────────────────────────────────────
    private void enviarReporte() {
        // A running recording is stopped first so the audio file is finalized before it is
        // attached.
        if (grabandoAudio) detenerGrabacionAudio();

        // Si el punto sugiere video y no hay, avisar
        if (puntoSel != null && puntoSel.requiereVideo
                && (videoArchivo == null || !videoArchivo.exists())) {
            new AlertDialog.Builder(this)
                    .setTitle("Video corto sugerido")
                    .setMessage("Esta posición de ronda sugiere adjuntar video corto (15s). ¿Desea enviarlo solo con foto o grabar el video primero?")
                    .setPositiveButton("Enviar así", (dialog, which) -> ejecutarEnvio())
                    .setNegativeButton("Grabar video", (dialog, which) -> grabarVideoCorto())
                    .show();
            return;
        }
        ejecutarEnvio();
    }

    private void ejecutarEnvio() {
        // The button stays disabled while the request is in flight so a second tap cannot send
        // twice, and the callback re-enables it on both outcomes.
        btngrabar.setEnabled(false);
        btngrabar.setText("ENVIANDO REPORTE...");

        String qrTxt = edtCodigoQr.getText().toString().trim();
        String novTxt = edtmensaje.getText().toString().trim();
        // A typed QR value travels inside the message, for example "Sin novedad [QR: P-07]".
        if (!qrTxt.isEmpty()) novTxt += " [QR: " + qrTxt + "]";

        Map<String, String> params = new HashMap<>();
        params.put("accion", "registrar_evento");
        params.put("dispositivo",  xDeviceId);
        params.put("vigilante",    xUsuario);
        params.put("cliente",      xIdConjunto);
        params.put("puesto",       xIdPuesto);
        params.put("ubicacion",    xGps);
        params.put("mensaje",      novTxt);
        params.put("idevento",     xIdevento);
        params.put("idcargo",      xCargo);
        params.put("punto", puntoSel != null ? String.valueOf(puntoSel.idPunto) : "0");

        // The current photo, video and audio references are passed, and any of them may be null
        // when that media was not captured.
        EstoyConfig.postMultipart(params, fotoArchivoComprimida, videoArchivo, audioArchivo, (ok, msg, root) -> {
            btngrabar.setEnabled(true);
            btngrabar.setText("ENVIAR REPORTE");
            if (!ok) {
                Toast.makeText(this, "Error al enviar: " + msg, Toast.LENGTH_LONG).show();
                return;
            }
            // Temporary files are deleted only after success, so a failed send can be retried with
            // the same media.
            limpiarTemporales();
            SharedPreferences sp = getSharedPreferences("EstoyContigoPrefs", MODE_PRIVATE);
            // Closing the shift clears the active flag and records the close time, then returns to
            // MainActivity with CLEAR_TOP, which removes the screens above an existing instance of
            // it in the task.
            if ("4".equals(xIdevento)) {
                sp.edit()
                        .putBoolean("turno_activo", false)
                        .putLong("fecha_cierre_turno", System.currentTimeMillis())
                        .apply();
                Toast.makeText(this, "Turno cerrado correctamente.", Toast.LENGTH_LONG).show();
                // Regresar a pantalla principal
                Intent it = new Intent(this, MainActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();
            } else {
                // A shift start saves the active flag, the user and the start time; other event
                // types only close this screen.
                if ("1".equals(xIdevento)) {
                    sp.edit()
                            .putBoolean("turno_activo", true)
                            .putString("usuario_activo", xUsuario)
                            .putLong("fecha_inicio_turno", System.currentTimeMillis())
                            .apply();
                }
                Toast.makeText(this, "Reporte registrado en Vigía Central.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /** Borra los archivos temporales de la caché. */
    private void limpiarTemporales() {
        // Each delete has its own try so one failure does not skip the remaining files.
        try { if (fotoArchivoRaw        != null) fotoArchivoRaw.delete();        } catch (Exception ignored) {}
        try { if (fotoArchivoComprimida != null) fotoArchivoComprimida.delete(); } catch (Exception ignored) {}
        try { if (videoArchivo          != null) videoArchivo.delete();          } catch (Exception ignored) {}
        try { if (audioArchivo          != null) audioArchivo.delete();          } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the recorder frees the microphone, and removing the listener stops location
        // callbacks from reaching a destroyed activity.
        if (grabandoAudio) detenerGrabacionAudio();
        if (locationManager != null) {
            try { locationManager.removeUpdates(locationListener); } catch (Exception ignored) {}
        }
    }
}
