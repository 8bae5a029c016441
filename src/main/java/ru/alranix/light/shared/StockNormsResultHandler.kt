package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

/**
 * Packs the arguments into a function value that takes a Result; every call forwards them
 * unchanged to handleStockNormsResult.
 */
class StockNormsResultHandler(
    private val name: String,
    private val unit: StockUnit,
    private val onDone: (Material?) -> Unit,
    private val stateA: MutableState<String>,
    private val stateB: MutableState<String>,
    private val stateC: MutableState<String?>,
    private val stateD: MutableState<String?>,
) : (Result<Material?>) -> Unit {
    override fun invoke(result: Result<Material?>) = handleStockNormsResult(
        name = name,
        unit = unit,
        onDone = onDone,
        stateA = stateA,
        stateB = stateB,
        stateC = stateC,
        stateD = stateD,
        result = result,
    )
}
