/*
 * Holds a path, a label and a float weight as package-private fields, with no methods.
 */
package com.seltetec.vobilesyncapi.hint;

public final class HintEntry {
    String path;
    String label;
    float weight;
}
