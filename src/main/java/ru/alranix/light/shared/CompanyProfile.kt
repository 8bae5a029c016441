/*
 * Holds a company's branding, contact, legal and bank details as plain strings, each defaulting to
 * empty, so a blank profile can be built with no arguments.
 */
package ru.alranix.light.shared

data class CompanyProfile(
    val logoBase64: String = "",
    val laboratoryName: String = "",
    val slogan: String = "",
    val phone: String = "",
    val address: String = "",
    val email: String = "",
    val website: String = "",
    val legalForm: String = "",
    val legalName: String = "",
    val personName: String = "",
    val inn: String = "",
    val ogrnip: String = "",
    val kpp: String = "",
    val ogrn: String = "",
    val bankAccount: String = "",
    val bankName: String = "",
    val bik: String = "",
    val correspondentAccount: String = "",
)
