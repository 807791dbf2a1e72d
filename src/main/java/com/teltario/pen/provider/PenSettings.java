/*
 * Declares an empty public class with no members.
 */
package com.teltario.pen.provider;

public class PenSettings {
}
