/*
 * Returns a null content type for every index, and an out-of-range index still throws.
 */
package com.beltatro.plantsync

class HouseholdMemberContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // No content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        items.get(i)
        return null
    }
}
