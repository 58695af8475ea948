/*
 * Package-private x and y offsets with no behaviour of their own.
 */
package com.fenlerel.text;

public class Placement {
    int offsetX;
    int offsetY;
}
