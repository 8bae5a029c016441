/*
 * Three server connection states with no data of their own.
 */
package ru.alranix.light.shared

enum class ServerLink {
    Online,
    Offline,
    NeedsInternet
}
