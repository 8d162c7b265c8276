/*
 * Enum with two package-private constants, Camara and Galeria.
 */
package com.renvinia.create.cards.christmas;

enum Modo {
    Camara, Galeria
}
