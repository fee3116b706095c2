/*
 * Inherits all behaviour; a separate provider lets ConfigActivity tell sizes apart.
 */
package com.telraria.android.nixieclockanimated;

public class WordWidget_4x2 extends WordWidget_4x1 {
}
