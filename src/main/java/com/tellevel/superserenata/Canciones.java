/*
 * Holds one song's fields as plain properties: each setter stores its argument unchanged and each
 * getter returns it, with no checks and no defaults beyond Java's 0 and null.
 */
package com.tellevel.superserenata;

/**
 * One bought song of the server's list. reproduciendo is "si" while the song plays, else "no".
 */
public class Canciones {
    private int idcancion;
    private String titulo;
    private String urlchecking;
    private String urlcompartir;
    /**
     * Kept as a String rather than a boolean, so any text can be stored; no setter here limits it
     * to the two values the class comment names.
     */
    private String reproduciendo;

    public int getIdcancion() {
        return idcancion;
    }

    public void setIdcancion(int idcancion) {
        this.idcancion = idcancion;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getUrlchecking() {
        return urlchecking;
    }

    public void setUrlchecking(String urlchecking) {
        this.urlchecking = urlchecking;
    }

    public String getUrlcompartir() {
        return urlcompartir;
    }

    public void setUrlcompartir(String urlcompartir) {
        this.urlcompartir = urlcompartir;
    }

    public String getReproduciendo() {
        return reproduciendo;
    }

    public void setReproduciendo(String reproduciendo) {
        this.reproduciendo = reproduciendo;
    }
}
