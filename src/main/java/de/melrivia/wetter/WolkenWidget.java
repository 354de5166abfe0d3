/*
 * Fixes the card type through cardType, which always returns "wolken".
 */
package de.melrivia.wetter;

/** Festes Karten-Widget: Wolkenkarte. */
public class WolkenWidget extends OneMapWidget {
    @Override
    protected String cardType() {
        return "wolken";
    }
}
