/*
 * Carries one ad unit id, its optional amazonAdSlot and the priority that AdModel sets from the
 * list index.
 */
package net.lordevan.mobile.ads.models

data class EmpowerAdUnit(
    var id :String,
    val amazonAdSlot: String?,
    val priority : Int
)
