/*
 * Plain value holding three string identifiers for one support reply notice.
 */
package ru.alranix.light.network

data class SupportReplyNotice(val id: String, val ticketId: String, val number: String)
