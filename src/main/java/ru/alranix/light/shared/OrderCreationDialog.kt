package ru.alranix.light.shared

/**
 * Private, so these three values are visible only within this file.
 */
private enum class OrderCreationDialog { Client, Service, Operation }
