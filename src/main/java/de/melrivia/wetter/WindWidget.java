/*
 * Fixes the card type through cardType, which always returns "wind".
 */
package de.melrivia.wetter;

/** Festes Karten-Widget: Windkarte. */
public class WindWidget extends OneMapWidget {
    @Override
    protected String cardType() {
        return "wind";
    }
}
