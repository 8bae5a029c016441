package ru.alranix.light.shared

// ─── Прайс-лист: данные для печатного шаблона ───────────────────────────────

data class PriceListPdfData(
    val company: CompanyProfile,
    val date: String,
    val sections: List<PriceListPdfSection>,
    val clientName: String = "",
)
