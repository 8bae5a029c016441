package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

/**
 * Named callable reference for [ru.alranix.light.shared.homeScreenReturnToDirectories] — same params.
 */
internal class MoreDetail6ReturnToDirectories(
    private val supportVisible: MutableState<Boolean>,
    private val directoriesVisible: MutableState<Boolean>,
    private val section: MutableState<Section>,
    private val counterpartiesVisible: MutableState<Boolean>,
    private val priceCatalogVisible: MutableState<Boolean>,
    private val settingsVisible: MutableState<Boolean>,
    private val backupVisible: MutableState<Boolean>,
    private val techniciansVisible: MutableState<Boolean>,
    private val operationsVisible: MutableState<Boolean>,
    private val companyVisible: MutableState<Boolean>,
    private val accountVisible: MutableState<Boolean>,
    private val aboutVisible: MutableState<Boolean>,
    private val roadmapVisible: MutableState<Boolean>,
    private val debugVisible: MutableState<Boolean>,
    private val doctorsVisible: MutableState<Boolean>,
    private val creatingDirectoryDoctor: MutableState<Boolean>,
    private val editingDirectoryDoctor: MutableState<ClientContact?>,
) : () -> Unit {
    /**
     * Positional order here has to match homeScreenReturnToDirectories. Many neighbours are
     * MutableState<Boolean>, so exchanging two compiles cleanly yet drives the wrong visibility.
     * Because the stored holders are passed, not their values, repeated calls act on whatever the
     * states hold at call time.
     */
    override fun invoke() = homeScreenReturnToDirectories(supportVisible,
        directoriesVisible,
        section,
        counterpartiesVisible,
        priceCatalogVisible,
        settingsVisible,
        backupVisible,
        techniciansVisible,
        operationsVisible,
        companyVisible,
        accountVisible,
        aboutVisible,
        roadmapVisible,
        debugVisible,
        doctorsVisible,
        creatingDirectoryDoctor,
        editingDirectoryDoctor)
}
