package app.core

/**
 * Holds a value that can be retrieved later
 */
abstract class ValueHolder<T> {

    /**
     * Null until assigned, so every reader must handle the unset case.
     */
    var value: T? = null

}
