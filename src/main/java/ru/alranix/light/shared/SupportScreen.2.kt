package ru.alranix.light.shared

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun AccountPlanFields() {
    val api = LocalAppServices.current
    var plan by remember { mutableStateOf<AccountPlan?>(null) }
    var planError by remember { mutableStateOf<String?>(null) }
    var planLoading by remember { mutableStateOf(false) }

    fun reload() {
        planLoading = true
        planError = null
        api.loadPlan { result ->
            planLoading = false
            plan = result.getOrNull()
            // A failure sets plan to null, so the previous plan rows disappear and only the error
            // shows. A success clears the error because exceptionOrNull() is then null.
            planError = result.exceptionOrNull()?.message
        }
    }
    // Keyed on api, this loads once on first composition and again only if a different services
    // instance is provided.
    LaunchedEffect(api) { reload() }

    plan?.let { p ->
        PlanRow("Тариф", p.name)
        PlanRow("Действует до", p.endsAt)
        PlanRow("Осталось дней", p.daysLeft.toString())
        if (p.waitingFirstOrder) {
            // Пояснение пробного тарифа: он не закончится до первого наряда.
            HintText(
                "Пробный период не закончится, пока вы не создадите первый " +
                    "наряд, и продлится не меньше месяца после него."
            )
        }
        // Закреплённая цена тарифа и условия её продления.
        p.locked?.let { lock ->
            PlanRow("Закреплённая цена", lock.price + " за 12 месяцев")
            PlanRow("Оплачено по ней до", lock.until)
            HintText(
                if (lock.renewable)
                    "Продлить на 12 месяцев по этой цене можно сейчас, до " +
                        lock.until + ". Если не продлить до этой даты, " +
                        "закреплённая цена пропадёт."
                else
                    "Продлить на 12 месяцев по этой цене можно с " + lock.renewFrom +
                        " до " + lock.until + ", даже если цены к тому времени вырастут."
            )
        }
        if (p.cached) HintText("Последние сохранённые данные тарифа")
    }

    planError?.let { NoticeBox(it, isError = true) }
    // Disabled while a load is in progress, so the button cannot start overlapping requests.
    TextButton(onClick = { reload() }, enabled = !planLoading) {
        Text(if (planLoading) "Загрузка тарифа…" else "Обновить тариф")
    }
    // Reloads after a promo code is applied so the displayed plan reflects it.
    PromoCodeFields(onApplied = { reload() })
}
