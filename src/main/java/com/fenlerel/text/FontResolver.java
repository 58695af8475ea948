/*
 * Maps a font family name to a TextStyle.
 */
package com.fenlerel.text;

public interface FontResolver {
    TextStyle resolve(String familyName);
}
