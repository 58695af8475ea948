/*
 * Empty class used as the style type that FontResolver returns and drawImage takes.
 */
package com.fenlerel.text;

public class TextStyle {
}
