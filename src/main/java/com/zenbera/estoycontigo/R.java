package com.zenbera.estoycontigo;

/**
 * Clase R generada para el proyecto EstoyContigo.
 * Contiene los identificadores de los recursos compilados (layouts, drawables, strings, etc.).
 */
public final class R {
    private R() {}

    public static final class color {
        public static int nexus_dark_bg         = 2131034879;
        public static int nexus_card_bg          = 2131034875;
        public static int nexus_card_surface    = 2131034876;
        public static int nexus_cyan            = 2131034877;
        public static int nexus_blue_accent     = 2131034873;
        public static int nexus_purple          = 2131034881;
        public static int nexus_amber           = 2131034872;
        public static int nexus_gold            = 2131034880;
        public static int nexus_text_primary    = 2131034885;
        public static int nexus_text_secondary  = 2131034886;
        public static int nexus_text_muted      = 2131034884;
        public static int nexus_border          = 2131034874;
        public static int nexus_status_online   = 2131034883;
        public static int nexus_status_offline  = 2131034882;
        public static int nexus_alerta_rojo     = 2131034871;
        public static int nexus_cyan_accent     = 2131034878;
        public static int amarillo              = 2131034139;
        public static int azul                  = 2131034142;
        public static int black                 = 2131034147;
        public static int cafe                  = 2131034156;
        public static int colorAccent           = 2131034163;
        public static int colorPrimary          = 2131034164;
        public static int colorPrimaryDark      = 2131034165;
        public static int fucsia                = 2131034212;
        public static int gris                  = 2131034213;
        public static int gris00                = 2131034214;
        public static int rojo                  = 2131034899;
        public static int turquesa              = 2131034912;
        public static int turquesa00            = 2131034913;
        public static int verde                 = 2131034914;
        public static int white                 = 2131034915;
        private color() {}
    }

    public static final class drawable {
        public static int balzac03 = 2131165306, bntredondo_cafe = 2131165307, btnredondo_amarillo = 2131165316, btnredondo_azul = 2131165317;
        public static int btnredondo_fucsia = 2131165318, btnredondo_gris = 2131165319, btnredondo_naranja = 2131165320, btnredondo_rojo = 2131165321;
        public static int btnredondo_turquesa = 2131165322, btnredondo_turquesa00 = 2131165323, btnredondo_verde = 2131165324;
        public static int estoycontigo_banner = 2131165330, ic_launcher_background = 2131165341, ic_launcher_foreground = 2131165342;
        public static int imagen001 = 2131165351, imagen0016 = 2131165352, imagen002 = 2131165353, imagen004 = 2131165354, imagen005 = 2131165355;
        public static int nexus_btn_danger = 2131165416, nexus_btn_gold = 2131165417, nexus_btn_green = 2131165418, nexus_btn_outline = 2131165419;
        public static int nexus_btn_primary = 2131165420, nexus_btn_purple = 2131165421, nexus_card_bg = 2131165422, nexus_input_field = 2131165423;
        public static int panico = 2131165437, panico01 = 2131165438, sms = 2131165439;
        private drawable() {}
    }

    public static final class id {
        // Navigation / header
        public static int cardHeader01 = 2131230852, tvTitulo99 = 2131231256, tvSub99 = 2131231254, cardBanner99 = 2131230850, txtcontrol99 = 2131231270;
        public static int cardHeader02 = 2131230853, tvTitulo98 = 2131231255, tvSub98 = 2131231253, txtusuario = 2131231278, txtnmusuario = 2131231275, txtpuesto = 2131231276, cardPuntoRonda = 2131230856, spnPuntosRonda = 2131231184;
        public static int tvTituloMenu = 2131231257;
        // Content containers
        public static int main = 2131231014, cardBanner = 2131230849, cardLogin = 2131230854, spnPuestosLogin = 2131231183;
        public static int cardPuesto = 2131230855, cardRegistro = 2131230857, contenedorTarjetas = 2131230881;
        // Inputs
        public static int edtusuario = 2131230936, edtpassword = 2131230935, edcelular = 2131230927;
        public static int edtclave01 = 2131230932, edtclave02 = 2131230933;
        // Buttons
        public static int btnregresa = 2131230838, btnsalir = 2131230842, btncerrar = 2131230827;
        // Message screen
        public static int txtconjunto = 2131231268, txtnmconjunto = 2131231274, txtclaveorigen = 2131231266, txtdispositivo3 = 2131231272;
        public static int edtmensaje = 2131230934, txttmensaje = 2131231277;
        public static int btnalerta = 2131230824, btncierre = 2131230828, btninicio = 2131230834, btnconsignas = 2131230829, btnronda = 2131230841, btnotro = 2131230835;
        public static int btnconsignasP = 2131230830, btnenvio = 2131230832;
        // Other screens
        public static int txtconcepto = 2131231267, txtdescripcion = 2131231271, txtbienvenido = 2131231265, imgLogo = 2131230986, txtgps = 2131231273;
        public static int btncamara = 2131230826, btnvideo = 2131230844, btnaudio = 2131230825, imgreporte = 2131230987;
        public static int txtconsecutivo = 2131231269, btnregistroc = 2131230837, btnrespuestas = 2131230840, btnregresar = 2131230839;
        public static int btndictar = 2131230831, btnprogramada = 2131230836, btngrabar = 2131230833, btnsiguiente = 2131230843;
        public static int btnActualizarConsulta = 2131230821, btnRegresarConsulta = 2131230823, btnCambiarPuesto = 2131230822, listView = 2131231011;
        public static int layoutBarraMensaje = 2131231000, layoutBotonesConsulta = 2131231001, layoutSelectorPuesto = 2131231003, txtInfoPunto = 2131231260;
        public static int cardContextoConsulta = 2131230851, txtEstadoConsulta = 2131231259, txtTituloConsulta = 2131231263;
        public static int txtUsuarioConsulta = 2131231264, txtPuestoConsulta = 2131231262, txtEsquemaBadge = 2131231258;
        public static int edtCodigoQr = 2131230931, layoutBotonesMedia = 2131231002;
        public static int scrollConsulta = 2131231146;
        public static int txtMediaEstado = 2131231261;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427357, activity_main97 = 2131427362, activity_main98 = 2131427363, activity_main99 = 2131427364;
        public static int activity_main01 = 2131427358, activity_main02 = 2131427359, activity_main03 = 2131427360, activity_main04 = 2131427361;
        public static int activity_consulta = 2131427356, item_row = 2131427383;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689503, Desc_clave = 2131689472, bienvenido = 2131689505, menu_principal = 2131689586;
        public static int activando_dispositivo = 2131689500, ingreso_plataforma = 2131689544, inicio_turno = 2131689545, cierre_turno = 2131689524;
        public static int consignas_particulares = 2131689529, consignas_generales = 2131689528, consultar_consignas = 2131689530, registro_consigna = 2131689663;
        public static int cambio_de_clave = 2131689520, consigna_particular = 2131689527, tipo_mensaje = 2131689673, mensaje = 2131689585;
        public static int nueva_clave = 2131689652, confirme_la_clave = 2131689526, regresar = 2131689664, imagen = 2131689539, camara = 2131689519;
        public static int administrativa = 2131689501, operativa = 2131689653, nombre_usuario = 2131689650, nombre_usuario1 = 2131689651;
        public static int usuario = 2131689674, usuario1 = 2131689675, puesto = 2131689660, puesto1 = 2131689661, p_nico = 2131689654;
        public static int no_documento = 2131689649, ingrese_password = 2131689542, ingresar = 2131689540, salir = 2131689665, registro = 2131689662;
        public static int ingrese_usuario = 2131689543, ingrese_celular = 2131689541, grabar = 2131689536;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400, ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_EstoyContigo = 2131755560, Base_Theme_EstoyContigo = 2131755097;
        private style() {}
    }

    public static final class xml {
        public static int file_provider = 2131886083, file_paths = 2131886082, backup_rules = 2131886080, data_extraction_rules = 2131886081;
        private xml() {}
    }
}
