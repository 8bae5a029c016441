/*
 * Pairs a cursor string with the support reply notices returned with it.
 */
package ru.alranix.light.network

data class SupportUpdates(val cursor: String, val replies: List<SupportReplyNotice>)
