/*
 * Three UI helpers: a modifier that turns a horizontal drag past a fixed distance into previous or
 * next callbacks, a read-only picker field that treats the whole field as one click target, and a
 * function that strips digit grouping from money text.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.pageSwipes(key: Any, previous: () -> Unit, next: () -> Unit): Modifier {
    val densityValue = androidx.compose.ui.platform.LocalDensity.current
    // 48 dp in pixels for the current density; at density 2.0 that is 96 px.
    val threshold = with(densityValue){48.dp.toPx()}
    // The handler outlives recompositions, so it reads the latest lambdas through these states
    // instead of being rebuilt when the callbacks change.
    val onPrevious = rememberUpdatedState(previous)
    val onNext = rememberUpdatedState(next)
    val handler = remember(threshold, onPrevious, onNext){
        androidx.compose.ui.input.pointer.PointerInputEventHandler{
            // The net signed distance, so dragging right 60 px and then left 20 px leaves 40 px.
            var total = 0f
            // Each drag change is consumed, so other pointer handlers see the drag as already
            // handled.
            detectHorizontalDragGestures(
                onDragStart = {total = 0f},
                onDragEnd = {
                    // A drag to the right opens the previous page, to the left the next one.
                    if(total > threshold) onPrevious.value()
                    else if(total < -threshold) onNext.value()
                    total = 0f
                },
                onDragCancel = {total = 0f},
                onHorizontalDrag = {change, amount ->
                    change.consume()
                    total += amount
                }
            )
        }
    }
    // A new key, threshold or handler restarts the gesture detection and drops any drag in
    // progress.
    return pointerInput(key, threshold, handler)
}

@Composable
fun SelectionField(label:String,value:String,enabled:Boolean=true,onClick:()->Unit){
    Box(Modifier.fillMaxWidth(),contentAlignment=Alignment.TopStart,propagateMinConstraints = false){
        // The value change callback does nothing, so the shown text changes only when the caller
        // passes a new value.
        OutlinedTextField(value,{},Modifier.fillMaxWidth(),enabled=enabled,readOnly=true,label={Text(label)},trailingIcon={Icon(Icons.Filled.ArrowDropDown,contentDescription=null)},colors=fieldColors())
        // Transparent overlay so the whole field reacts to clicks instead of text input.
        Box(
            Modifier
                .matchParentSize()
                .clickable(enabled=enabled,onClick=onClick)
        )
    }
}

// Removes spaces, no-break spaces and narrow no-break spaces used as digit group separators.
fun ungroupMoneyInput(value:String):String=value.replace(" ","").replace("\u00A0","").replace("\u202F","")
