package lazy

/** A value made by [initializer] on first use and kept afterwards. */
class LazyValue<T>(initializer: () -> T) : Lazy<T> by lazy(initializer)
