package ru.alranix.light.shared

class MaterialDetailKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Returns the key of the item at index, which must lie within items.
     */
    override operator fun invoke(`index`: Int): Any = key.invoke(items[index])
}
