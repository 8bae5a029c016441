/*
 * A 403 auth rejection with detail password_change_required, carrying the user id and an
 * explanation.
 */
package ru.alranix.light.network

class PasswordChangeRequiredException(val userId: String, val explanation: String) : ServerAuthRejectedException(403, "password_change_required", "Требуется сменить пароль.")
