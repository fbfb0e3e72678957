/*
 * Holds three fixed integer constants; the first two reappear as the entries of the LinkBuilder
 * array in R$styleable.
 */
package com.klinker.android.link_builder;

public final class R$attr {
    public static final int defaultLinkColor = 0x7f040127;
    public static final int defaultTextColorOfHighlightedLink = 0x7f04012a;
    public static final int linkBuilderStyle = 0x7f04022a;

    private R$attr() {
    }
}
