/*
 * Groups two attribute constants into the LinkBuilder array; the index constants 0 and 1 give each
 * one's position in that array.
 */
package com.klinker.android.link_builder;

public final class R$styleable {
    public static final int[] LinkBuilder = { 0x7f040127, 0x7f04012a };
    public static final int LinkBuilder_defaultLinkColor = 0;
    public static final int LinkBuilder_defaultTextColorOfHighlightedLink = 1;

    private R$styleable() {
    }
}
