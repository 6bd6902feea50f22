/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.cyvivo.iuandroid.lys;

public class CheckinActivity {
}
