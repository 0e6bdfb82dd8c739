/*
 * Top-level lists of label string resource ids, in declaration order: two issue types, three
 * models.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp

val issues = listOf(
    IssueType.SONAR.labelId,
    IssueType.OTHER.labelId
)

val models = listOf(
    ModelType.FH3D.labelId,
    ModelType.PRO.labelId,
    ModelType.NONE.labelId
)
