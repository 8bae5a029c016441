package ru.alranix.light.shared

private enum class AuthenticationMode { SignIn, Registration, PasswordRecovery }
