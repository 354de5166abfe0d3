/*
 * Fixes the card type through cardType, which always returns "regen".
 */
package de.melrivia.wetter;

/** Festes Karten-Widget: Regenradar. */
public class RegenWidget extends OneMapWidget {
    @Override
    protected String cardType() {
        return "regen";
    }
}
