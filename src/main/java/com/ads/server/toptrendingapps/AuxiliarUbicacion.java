package com.ads.server.toptrendingapps;

import java.util.ArrayList;

/**
 * One ad placement of the configuration. The fields carry the JSON keys that fileToObject reads
 * back, because objectToFile stores the configuration with Gson.
 */
class AuxiliarUbicacion {
    String id_ubicacion;
    String nombre_ubicacion;
    String resolucion_ubicacion;
    ArrayList<String> orden_redes;
    boolean ignorarTiempos;

    AuxiliarUbicacion(String id_ubicacion, String nombre_ubicacion, String resolucion_ubicacion, ArrayList<String> orden_redes) {
        this.id_ubicacion = id_ubicacion;
        this.nombre_ubicacion = nombre_ubicacion;
        this.resolucion_ubicacion = resolucion_ubicacion;
        this.orden_redes = orden_redes;
    }

    AuxiliarUbicacion(String id_ubicacion, String nombre_ubicacion, String resolucion_ubicacion, ArrayList<String> orden_redes, boolean ignorarTiempos) {
        this(id_ubicacion, nombre_ubicacion, resolucion_ubicacion, orden_redes);
        this.ignorarTiempos = ignorarTiempos;
    }
}
