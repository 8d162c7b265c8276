package com.ads.server.toptrendingapps;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The app's ad configuration. The fields carry the JSON keys that fileToObject reads back,
 * because objectToFile stores the configuration with Gson.
 */
class AuxiliarApp {
    String _id;
    int id;
    String nombre;
    String user;
    String version;
    String plataforma;
    String variables_especiales;
    int tiempo_entre_inter;
    ArrayList<Integer> tiempo_entre_inters;
    ArrayList<String> categories;
    ArrayList<AuxiliarUbicacion> ubicaciones;

    AuxiliarApp(String _id, int id, String nombre, String user, String version, String plataforma, String variables_especiales,
                int tiempo_entre_inter, ArrayList<Integer> tiempo_entre_inters, ArrayList<String> categories, ArrayList<AuxiliarUbicacion> ubicaciones) {
        this._id = _id;
        this.id = id;
        this.nombre = nombre;
        this.user = user;
        this.version = version;
        this.plataforma = plataforma;
        this.variables_especiales = variables_especiales;
        this.tiempo_entre_inter = tiempo_entre_inter;
        this.tiempo_entre_inters = tiempo_entre_inters;
        this.categories = categories;
        this.ubicaciones = ubicaciones;
    }

    int getId() {
        return id;
    }

    String getNombre() {
        return nombre;
    }

    String getPlataforma() {
        return plataforma;
    }

    String getVersion() {
        return version;
    }

    int getTiempo_entre_inter() {
        return tiempo_entre_inter;
    }

    ArrayList<Integer> getTiempo_entre_inters() {
        return tiempo_entre_inters;
    }

    ArrayList<String> getOrdenRedes(String tipo, String ubicacion) {
        return buscarUbicacion(tipo, ubicacion).orden_redes;
    }

    boolean getIgnorarUbicacion(String ubicacion) {
        return buscarUbicacion("Interstitial", ubicacion).ignorarTiempos;
    }

    /**
     * variables_especiales holds name=value pairs separated by ';'. A name that is absent gives "".
     */
    String getVariableEspecial(String nombre) {
        for (String par : variables_especiales.split(";")) {
            int igual = par.indexOf('=');
            if (igual > 0 && par.substring(0, igual).trim().equals(nombre)) {
                return par.substring(igual + 1).trim();
            }
        }
        return "";
    }

    /**
     * The placement number is the last part of id_ubicacion: "1315-6-Banner-728x90px-1" is Banner
     * "1". A number the configuration lacks takes the first placement of its type, and a type it
     * lacks the first placement, since callers take the first network of the order.
     */
    private AuxiliarUbicacion buscarUbicacion(String tipo, String ubicacion) {
        AuxiliarUbicacion primeraDelTipo = null;
        for (AuxiliarUbicacion u : ubicaciones) {
            if (u.nombre_ubicacion.equals(tipo)) {
                if (u.id_ubicacion.endsWith("-" + ubicacion)) return u;
                if (primeraDelTipo == null) primeraDelTipo = u;
            }
        }
        return primeraDelTipo != null ? primeraDelTipo : ubicaciones.get(0);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
