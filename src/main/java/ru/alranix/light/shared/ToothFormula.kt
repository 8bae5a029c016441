/*
 * Models a crown selection on a two-jaw tooth chart as single teeth plus bridges, which are ranges
 * between two teeth on the same jaw. It also converts the selection to and from a stored string,
 * applies tap edits, and draws it with Compose. Bridges are stored as numerically ordered end
 * pairs, but the teeth they cover are found by chart position in teethInBridge, which editing, the
 * summary and drawing all rely on. ToothFormulaBlock keeps no state: it renders the given mode,
 * selection and pending bridge start and reports mode switches and tooth taps through callbacks.
 * editToothSelection takes that same mode, selection and pending start plus the tapped tooth and
 * returns the next selection and pending start. Each chart row works out which neighbouring teeth
 * share a bridge, so cells and the gaps between them draw one continuous beam.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Teeth in left-to-right chart order, with quadrant 1 then 2 on top and 4 then 3 below, each
 * running toward the midline and then away. Neighbouring entries are therefore neighbouring teeth,
 * and a span between two indexes is contiguous even across the midline between indexes 7 and 8.
 */
val upperChartTeeth = listOf("18", "17", "16", "15", "14", "13", "12", "11", "21", "22", "23", "24", "25", "26", "27", "28")
val lowerChartTeeth = listOf("48", "47", "46", "45", "44", "43", "42", "41", "31", "32", "33", "34", "35", "36", "37", "38")
/**
 * Beam thickness is shared by the cell beams, the gap beams and the legend sample so they line up
 * in one straight bar.
 */
private val BridgeBeam = 6.dp

/**
 * Orders the ends by numeric value, not chart position, so a bridge has one stored form whichever
 * end was tapped first; ("23","12") becomes ("12","23"). toInt throws on non-numeric text, so
 * every caller here checks that both teeth are on one chart before calling.
 */
private fun normalizedBridge(a: String, b: String): Pair<String, String> = if (a.toInt() <= b.toInt()) a to b else b to a

/**
 * Uses chart indexes because numeric order jumps at the midline: ("13","22") maps to upper indexes
 * 5 and 9 and yields 13, 12, 11, 21, 22. A pair mixing jaws or holding an unknown tooth falls to
 * the lower chart, fails indexOf and yields an empty set.
 */
fun teethInBridge(bridge: Pair<String, String>): Set<String> {
    val chart = if (bridge.first in upperChartTeeth && bridge.second in upperChartTeeth) upperChartTeeth else lowerChartTeeth
    val first = chart.indexOf(bridge.first)
    val last = chart.indexOf(bridge.second)
    if (first < 0 || last < 0) return emptySet()
    // min and max make the order of the ends irrelevant, and the +1 keeps the last tooth in the
    // span.
    return chart.subList(minOf(first, last), maxOf(first, last) + 1).toSet()
}

/**
 * Normalizes before formatting, so ("22","13") and ("13","22") both read "13–22".
 */
fun bridgeLabel(bridge: Pair<String, String>): String = normalizedBridge(bridge.first, bridge.second).let { pair -> "${pair.first}–${pair.second}" }

// Format: "S:<singles>|B:<a-b>,<c-d>"; anything else is the legacy comma-separated list.
fun decodeToothSelection(raw: String, legacyMode: String): ToothSelection {
    // Either marker selects the new format, and the "S:" prefix is removed only if present.
    // "S:11,12|B:13-22,31-33" gives singles {11,12} and bridges [(13,22),(31,33)].
    if (raw.startsWith("S:") || raw.contains("|B:")) {
        val parts = raw.split("|B:", limit = 2)
        // Singles are not trimmed or checked against the chart. Blank entries from an empty list
        // or trailing commas are dropped.
        val singles = parts.firstOrNull().orEmpty().removePrefix("S:").split(',').filter { it.isNotBlank() }.toSet()
        val bridges = parts.getOrNull(1).orEmpty().split(',').mapNotNull { item ->
            val sides = item.split('-', limit = 2)
            // Items without a dash, with unknown teeth or spanning both jaws are dropped. An empty
            // bridge part splits into one blank item that fails here, so "S:|B:" decodes to an
            // empty selection.
            if (sides.size == 2 && (sides.all { it in upperChartTeeth } || sides.all { it in lowerChartTeeth })) {
                normalizedBridge(sides[0], sides[1])
            } else null
        }
        return ToothSelection(singles, bridges)
    }
    val legacy = raw.split(',').map { it.trim() }.filter { it.isNotBlank() }
    // Only the first and last listed teeth become the bridge ends; the chart span between them is
    // worked out later. "14,15,16" in mode "bridge" gives (14,16). Fewer than two teeth or mixed
    // jaws fall through to plain singles.
    if (legacyMode == "bridge" && legacy.size >= 2 &&
        (legacy.all { it in upperChartTeeth } || legacy.all { it in lowerChartTeeth })) {
        return ToothSelection(emptySet(), listOf(normalizedBridge(legacy.first(), legacy.last())))
    }
    return ToothSelection(legacy.toSet(), emptyList())
}

/**
 * Singles are sorted as strings, which matches numeric order for two-digit numbers. Bridges are
 * written as given and normalized by decode on read. The output always starts with "S:", so decode
 * takes the new-format branch, and an empty selection encodes as "S:|B:".
 */
fun encodeToothSelection(singles: Set<String>, bridges: List<Pair<String, String>>): String =
    "S:${singles.sorted().joinToString(",")}|B:${bridges.joinToString(",") { "${it.first}-${it.second}" }}"

fun editToothSelection(
    selection: ToothSelection,
    mode: String,
    bridgeStart: String?,
    tooth: String
): ToothEditResult {
    // Every bridge that covers the tapped tooth, used to remove bridges on tap in both modes.
    val existing = selection.bridges.filter { tooth in teethInBridge(it) }
    // In single mode, tapping a bridged tooth removes every bridge covering it and leaves singles
    // untouched; otherwise the tooth toggles. Any pending bridge start is dropped.
    if (mode == "single") {
        if (existing.isNotEmpty()) return ToothEditResult(selection.copy(bridges = selection.bridges - existing.toSet()), null)
        val newSingles = if (tooth in selection.singles) selection.singles - tooth else selection.singles + tooth
        return ToothEditResult(selection.copy(singles = newSingles), null)
    }

    // With no pending start, tapping a bridged tooth removes that bridge; any other tooth is
    // returned in the second position as the pending start, with the selection unchanged.
    if (bridgeStart == null) {
        if (existing.isNotEmpty()) return ToothEditResult(selection.copy(bridges = selection.bridges - existing.toSet()), null)
        return ToothEditResult(selection, tooth)
    }
    // Tapping the pending start again cancels it without changing the selection.
    if (bridgeStart == tooth) return ToothEditResult(selection, null)
    val sameJaw = (bridgeStart in upperChartTeeth && tooth in upperChartTeeth) ||
        (bridgeStart in lowerChartTeeth && tooth in lowerChartTeeth)
    // Keeps the pending start and adds a message, so the next tap can still close the bridge on
    // the correct jaw.
    if (!sameJaw) {
        return ToothEditResult(
            selection,
            bridgeStart,
            "Мост не может соединять верхнюю и нижнюю челюсть. Выберите второй зуб на той же челюсти."
        )
    }
    val newBridge = normalizedBridge(bridgeStart, tooth)
    val affected = teethInBridge(newBridge)
    // Teeth inside the new span stop being singles. With singles {11,12,14}, bridges [(21,23)],
    // start "13" and tap "22", the span is 13, 12, 11, 21, 22, so singles become {14}.
    val newSingles = selection.singles - affected
    // Any existing bridge overlapping the new one is replaced by it.
    val newBridges = selection.bridges.filterNot { teethInBridge(it).any { tooth -> tooth in affected } } + newBridge
    return ToothEditResult(ToothSelection(newSingles, newBridges), null)
}

fun toothSelectionSummary(selection: ToothSelection): String {
    val parts = mutableListOf<String>()
    // Sorted numerically, with non-numeric entries placed last.
    if (selection.singles.isNotEmpty()) parts += "Одиночные: ${selection.singles.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.joinToString(", ")}"
    if (selection.bridges.isNotEmpty()) parts += "Мосты: ${selection.bridges.joinToString(", ") {
        val size = teethInBridge(it).size
        "${bridgeLabel(it)} ($size ${teethCountWord(size)})"
    }}"
    // Returns an empty string when nothing is selected; ToothFormulaBlock shows a placeholder in
    // that case.
    return parts.joinToString(". ")
}

/**
 * Russian noun forms for counts. The 11–14 check runs before the last-digit checks, so 11 and 12
 * take the many form, 21 the singular, 3 the few form and 5 the many form.
 */
private fun teethCountWord(count: Int): String = when {
    count % 100 in 11..14 -> "зубов"
    count % 10 == 1 -> "зуб"
    count % 10 in 2..4 -> "зуба"
    else -> "зубов"
}

@Composable
fun ToothFormulaBlock(
    mode: String,
    selection: ToothSelection,
    bridgeStart: String?,
    onModeChanged: (String) -> Unit,
    onToothClicked: (String) -> Unit,
    framed: Boolean = true
) {
    val p = palette()
    Column(
        modifier = if (framed) Modifier.fillMaxWidth().cardSurface().padding(12.dp) else Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (framed) {
            Text("Зубная формула", color = p.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(p.surface2)
                .padding(3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Emits the same "single" and "bridge" strings that editToothSelection and the hint
            // below compare against.
            listOf("single" to "Одиночная", "bridge" to "Мост").forEach { (value, label) ->
                val on = mode == value
                Text(
                    text = label,
                    modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (on) p.surface else Color.Transparent)
                        .clickable { onModeChanged(value) }
                        .padding(vertical = if (largeUi) 12.dp else 9.dp),
                    color = if (on) p.text else p.muted,
                    fontSize = if (largeUi) 16.sp else 14.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
        Text(
            text = if (mode == "single") {
                "Нажмите зуб, чтобы отметить или снять одиночную коронку."
            } else {
                "Нажмите первый и последний зуб моста — отметятся все зубы между ними. Нажатие на мост снимает его."
            },
            color = p.muted,
            fontSize = 13.sp,
            lineHeight = 17.sp
        )
        ToothChart(selection = selection, bridgeStart = bridgeStart, onToothClick = onToothClicked)
        // The banner appears only while a bridge start is pending.
        if (bridgeStart != null) {
            Text(
                text = "Начало моста: $bridgeStart. Нажмите последний зуб моста на этой же челюсти.",
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(p.warnBg)
                    .padding(10.dp),
                color = p.warn,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        val summary = toothSelectionSummary(selection)
        // Muted colour marks the empty placeholder; any single or bridge switches to the normal
        // text colour.
        Text(
            text = summary.ifBlank { "Зубы не выбраны." },
            color = if (selection.singles.isNotEmpty() || selection.bridges.isNotEmpty()) p.text else p.muted,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }
}

/**
 * Passing no onToothClick makes every cell non-clickable, giving a read-only chart.
 */
@Composable
fun ToothChart(
    selection: ToothSelection,
    bridgeStart: String? = null,
    onToothClick: ((String) -> Unit)? = null
) {
    val p = palette()
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Верхняя челюсть", color = p.muted, fontSize = 11.sp)
        // The two rows sit next to each other, with their jaw labels placed outside them, above
        // and below.
        ToothChartRow(upperChartTeeth, selection, bridgeStart, onToothClick)
        ToothChartRow(lowerChartTeeth, selection, bridgeStart, onToothClick)
        Text("Нижняя челюсть", color = p.muted, fontSize = 11.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(16.dp).clip(RoundedCornerShape(4.dp)).background(p.primary))
                Text("Одиночная", color = p.text, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Bridge legend sample: two cells with a beam drawn across their bottom edge,
                // matching what ToothChartRow draws.
                Box(Modifier.width(36.dp).height(18.dp), contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        repeat(2) {
                            Box(
                                modifier = Modifier.weight(1f)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(p.bridge)
                                    .border(1.dp, p.bridgeBeam, RoundedCornerShape(4.dp))
                            )
                        }
                    }
                    Box(
                        modifier = Modifier.align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(BridgeBeam)
                            .clip(RoundedCornerShape(2.dp))
                            .background(p.bridgeBeam)
                    )
                }
                Text("Мост", color = p.text, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun ToothChartRow(
    teeth: List<String>,
    selection: ToothSelection,
    bridgeStart: String?,
    onToothClick: ((String) -> Unit)?
) {
    val p = palette()
    // Index of the bridge each tooth belongs to, or -1.
    val bridgeIndexes = teeth.map { tooth -> selection.bridges.indexOfFirst { tooth in teethInBridge(it) } }
    Row(
        modifier = Modifier.fillMaxWidth().height(if (largeUi) 58.dp else 50.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        teeth.forEachIndexed { index, tooth ->
            val bridgeId = bridgeIndexes[index]
            // Every bridge gets the same colours, so the split marker in the gap is the only thing
            // separating two adjacent bridges.
            val colors = BridgeColors(p.bridge, p.bridgeText, p.bridgeBeam)
            val leftJoined = bridgeId >= 0 && index > 0 && bridgeIndexes[index - 1] == bridgeId
            val rightJoined = bridgeId >= 0 && index < teeth.lastIndex && bridgeIndexes[index + 1] == bridgeId
            // True when the next tooth belongs to a different bridge. For bridges (11,13) and
            // (21,23), this holds at index 7, so the split marker replaces the midline line there.
            val rightSeparated = bridgeId >= 0 && index < teeth.lastIndex && bridgeIndexes[index + 1] >= 0 && bridgeIndexes[index + 1] != bridgeId
            ToothCell(
                tooth = tooth,
                single = bridgeId < 0 && tooth in selection.singles,
                bridgeColors = colors.takeIf { bridgeId >= 0 },
                joinedLeft = leftJoined,
                joinedRight = rightJoined,
                pending = bridgeStart == tooth,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                onClick = onToothClick
            )
            // A gap follows every tooth but the last, so it sits between each pair of neighbours.
            if (index < teeth.lastIndex) {
                // Index 7 is the gap between 11 and 21, or between 41 and 31.
                val midline = index == 7
                Box(
                    modifier = Modifier.fillMaxHeight().width(if (midline) 8.dp else 3.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Precedence in the gap: the joining beam, then the split between different
                    // bridges, then the plain midline.
                    if (rightJoined) {
                        Box(
                            modifier = Modifier.fillMaxWidth()
                                .align(Alignment.BottomCenter)
                                .height(BridgeBeam)
                                .background(colors.beam)
                        )
                    } else if (rightSeparated) {
                        Box(Modifier.align(Alignment.Center).width(2.dp).fillMaxHeight().background(p.bridgeSplit))
                    } else if (midline) {
                        Box(Modifier.align(Alignment.Center).width(1.dp).fillMaxHeight().background(p.line))
                    }
                }
            }
        }
    }
}

@Composable
private fun ToothCell(
    tooth: String,
    single: Boolean,
    bridgeColors: BridgeColors?,
    joinedLeft: Boolean,
    joinedRight: Boolean,
    pending: Boolean,
    modifier: Modifier,
    onClick: ((String) -> Unit)?
) {
    val p = palette()
    val shape = RoundedCornerShape(7.dp)
    // Fill precedence: bridge colour, then single, then pending start, then the default surface.
    val fill = bridgeColors?.fill ?: when {
        single -> p.primary
        pending -> p.warnBg
        else -> p.surface2
    }
    // The pending start is checked first, so a start tooth is outlined even when it already lies
    // in a bridge.
    val border = when {
        pending -> p.bridgeBeam
        bridgeColors != null -> bridgeColors.beam
        single -> p.primary
        else -> p.line
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BoxWithConstraints(
            modifier = Modifier.weight(1f)
                .fillMaxWidth()
                .clip(shape)
                .background(fill)
                .border(1.5.dp, border, shape)
                .then(if (onClick != null) Modifier.clickable { onClick(tooth) } else Modifier),
            contentAlignment = Alignment.Center
        ) {
            // Shrink the number so it fits narrow cells.
            val fitted = with(LocalDensity.current) { ((maxWidth - 3.dp) / 1.25f).toSp() }
            // The smaller of fitted and preferred is used. A 15dp cell gives (15−3)/1.25 = 9.6,
            // which is below 11sp at font scale 1, so the cell uses 9.6sp. A 20dp cell gives 13.6,
            // so the preferred size wins.
            val preferred = (if (largeUi) 12 else 11).sp
            // lineHeight stays at the preferred size, so shrunken text does not change line
            // metrics between cells.
            Text(
                text = tooth,
                color = when {
                    single -> p.onPrimary
                    bridgeColors != null -> bridgeColors.text
                    pending -> p.warn
                    else -> p.muted
                },
                fontSize = if (fitted < preferred) fitted else preferred,
                fontWeight = if (single || bridgeColors != null || pending) FontWeight.Bold else FontWeight.Medium,
                lineHeight = preferred,
                softWrap = false,
                maxLines = 1
            )
        }
        Spacer(Modifier.height(2.dp))
        // The beam slot is always reserved, so bridged and plain cells keep equal tooth boxes.
        // Joined sides get square corners so the beam runs straight into the gap beam drawn by
        // ToothChartRow.
        Box(
            modifier = Modifier.fillMaxWidth()
                .height(BridgeBeam)
                .then(
                    if (bridgeColors != null) {
                        Modifier
                            .clip(
                                RoundedCornerShape(
                                    topStart = if (joinedLeft) 0.dp else 3.dp,
                                    bottomStart = if (joinedLeft) 0.dp else 3.dp,
                                    topEnd = if (joinedRight) 0.dp else 3.dp,
                                    bottomEnd = if (joinedRight) 0.dp else 3.dp
                                )
                            )
                            .background(bridgeColors.beam)
                    } else Modifier
                )
        )
    }
}
