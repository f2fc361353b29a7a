// Stand-in for the TextDrawable library's colour generator (a UI helper, not served by a registry):
// picks a colour from its list by the key's hash, so one key always gets the same colour.
package com.amulyakhare.textdrawable.util;

import java.util.ArrayList;
import java.util.List;

public class ColorGenerator {
    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = new ArrayList<>(colors);
    }

    public static ColorGenerator create(List<Integer> colors) {
        return new ColorGenerator(colors);
    }

    public int getColor(Object key) {
        return colors.get(Math.abs(key.hashCode() % colors.size()));
    }
}
