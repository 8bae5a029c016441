package ru.alranix.light.shared

// ─── Platform-specific UX strings ───────────────────────────────────────────

internal val platformDeviceInPrepositional: String = "телефоне"
