package ru.alranix.light.shared

/**
 * Файлы заказа, отсутствующие на месте: найденные в резервной копии и недостающие.
 */
data class OrderFilesAway(
    /** Файлы, которые есть в резервной копии. */
    val inBackupFiles: List<OrderFile> = emptyList(),
    /** Число недостающих файлов. */
    val missing: Int = 0,
) {
    /**
     * Derived from the list, so it always matches it.
     */
    val inBackup: Int get() = inBackupFiles.size
    /**
     * Counts both kinds; 0 in backup and 2 missing gives true.
     */
    val any: Boolean get() = inBackup + missing > 0
}
