/*
 * Implementers undo their pressed shrink and return to full size whenever resetShrink is called.
 */
package ui.drawing

/**
 * A view that shrinks while pressed and can be told to grow back.
 */
interface ShrinkView {
    fun resetShrink()
}
