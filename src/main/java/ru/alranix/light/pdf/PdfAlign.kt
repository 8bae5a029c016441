/*
 * Alignment options for text drawn on PDF pages.
 */
package ru.alranix.light.pdf

enum class PdfAlign { Left, Center, Right }
