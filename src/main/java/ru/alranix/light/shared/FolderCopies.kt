package ru.alranix.light.shared

/**
 * Облачные копии через выбранную пользователем папку.
 */
class FolderCopies(
    val name: () -> String,
    val access: ((String?) -> Unit) -> Unit,
    val choose: (((Result<String>) -> Unit) -> Unit),
    val forget: ((Result<Unit>) -> Unit) -> Unit,
    val allow: ((Result<Unit>) -> Unit) -> Unit,
    val create: (String, (Result<Unit>) -> Unit) -> Unit,
    val list: (((Result<List<CloudBackup>>) -> Unit) -> Unit),
    val restore: (String, String, (Result<Unit>) -> Unit) -> Unit,
)
