package com.zenbera.estoycontigo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen: lists the event types that MainActivity02 knows and opens the form for the one
 * tapped, passing on the session extras (usuario, nmusuario, idconjunto, ...) this screen got.
 */
public class MainActivity extends AppCompatActivity {

    private static final String[] EVENTOS = {"1", "2", "3", "4", "6"};
    private static final String[] NOMBRES = {"🟢 INICIO DE TURNO", "📝 NOVEDAD OPERATIVA",
            "📂 NOVEDAD ADMINISTRATIVA", "🔒 ENTREGA / CIERRE DE TURNO", "📍 REPORTE DE RONDA GPS"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, NOMBRES));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent it = new Intent(this, MainActivity02.class);
            Bundle extras = getIntent().getExtras();
            if (extras != null) it.putExtras(extras);
            it.putExtra("idevento", EVENTOS[position]);
            startActivity(it);
        });
    }
}
