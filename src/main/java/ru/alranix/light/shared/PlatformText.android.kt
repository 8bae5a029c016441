package ru.alranix.light.shared

// ─── Platform-specific UX strings ───────────────────────────────────────────

internal actual val platformDeviceInPrepositional: String = "телефоне"
