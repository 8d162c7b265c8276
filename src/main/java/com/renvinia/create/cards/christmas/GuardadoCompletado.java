package com.renvinia.create.cards.christmas;

/**
 * Callback for the end of an image save; it receives the path the file was written to.
 */
interface GuardadoCompletado {
    /**
     * Método llamado cuando se completa el guardado de la imagen.
     *
     * @param path Ruta donde se guardó el archivo.
     */
    public void guardadoCompletado(String path);
}
