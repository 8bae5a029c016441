/*
 * Stateless singleton callback that the dispose effect passes to saveWorkOrderDraft.
 */
package ru.alranix.light.shared

// The result of saving a draft on dispose is ignored.
object AdvancedWorkOrderEditorDraftSavedCallback : Function1<Result<Unit>, Unit> {
    override fun invoke( p1: Result<Unit>): Unit {}
}
