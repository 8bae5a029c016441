package ru.alranix.light.shared

// Состояние обновления приложения: найденный релиз, фаза и прогресс установки.
data class AppUpdateState(
    val visible: Boolean = false,
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: AppRelease? = null,
    val progress: Int = 0,
    val message: String = "",
    val origin: UpdateOrigin = UpdateOrigin.MANUAL,
    val bannerVisible: Boolean = false,
    val readyNote: String = "Android запросит подтверждение установки. Данные приложения сохранятся.",
    val installLabel: String = "Установить",
)
