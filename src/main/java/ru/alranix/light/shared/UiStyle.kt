package ru.alranix.light.shared

/**
 * Android appearance presets. [from] falls back to [Standard] for unknown or missing keys.
 */
enum class UiStyle(val key: String, val title: String, val description: String) {
    /**
     * Changing a key makes from() stop matching the old string.
     */
    Standard(
        key = "standard",
        title = "Стандартный",
        description = "Привычный вид Android: компактные карточки и плавающая кнопка создания",
    ),
    Large(
        key = "large",
        title = "Крупный",
        description = "Крупный текст и кнопки — удобно в перчатках и издалека",
    );

    companion object {
        /**
         * Matching is exact and case-sensitive: "large" gives Large, but "LARGE" or null give
         * Standard.
         */
        fun from(key: String?): UiStyle = entries.firstOrNull { it.key == key } ?: Standard
    }
}
