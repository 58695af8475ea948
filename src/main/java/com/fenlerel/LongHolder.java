/*
 * Mutable long box; HashUtil.unpack hands back its values through these.
 */
package com.fenlerel;

public class LongHolder {
    public long value;
}
