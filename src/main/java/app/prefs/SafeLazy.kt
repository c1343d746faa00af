package app.prefs

// Wraps a lazy value behind a volatile holder that is created once per instance.
internal class SafeLazy<T>(private var initializer: () -> T) : Lazy<T> {

    private inner class LazyHolder {
        /**
         * Default lazy mode is synchronized, so the initializer runs at most once.
         */
        public val lazyValue: Lazy<T> = lazy(initializer)
    }

    @Volatile private var lazyHolder = LazyHolder()

    override val value: T get() = lazyHolder.lazyValue.value

    override fun isInitialized(): Boolean = lazyHolder.lazyValue.isInitialized()

    /**
     * Does not force the value; shows a not-initialized message until read.
     */
    override fun toString(): String = lazyHolder.lazyValue.toString()
}
