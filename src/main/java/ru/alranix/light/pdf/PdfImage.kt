/*
 * Holds an image's size and its pixels as width times height packed ARGB ints.
 */
package ru.alranix.light.pdf

class PdfImage(val width: Int, val height: Int, val argb: IntArray)
