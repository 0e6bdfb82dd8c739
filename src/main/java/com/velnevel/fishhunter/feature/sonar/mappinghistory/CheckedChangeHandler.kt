/*
 * Turns a checkbox change into a new set of row indexes selected for deletion, built from the
 * snapshot given at construction.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

/**
 * Check change handler
 */
internal class CheckedChangeHandler(
    private val updateCheckedForDelete: (Set<Int>) -> Unit,
    private val checkedForDelete: Set<Int>,
    private val index: Int) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // plus and minus return new sets, so the snapshot is never mutated, and re-adding an
            // index leaves it unchanged.
            updateCheckedForDelete(checkedForDelete.plus(index))
        } else {
            updateCheckedForDelete(checkedForDelete.minus(index))
        }
    }
}
