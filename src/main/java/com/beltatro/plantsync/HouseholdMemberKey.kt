/*
 * Turns a key function that takes an index and a member into an index-only key lambda for list
 * rows.
 */
package com.beltatro.plantsync

import com.beltatro.plantsync.data.Member

class HouseholdMemberKey(
    private val key: (index: Int, item: Member?) -> Any,
    private val items: List<Member>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any =
        key(
            i,
            items[i],
        )
}
