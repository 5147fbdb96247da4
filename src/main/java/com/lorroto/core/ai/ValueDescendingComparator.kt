/*
 * Orders map entries by Int value, largest first; keys are ignored.
 */
package com.lorroto.core.ai

class ValueDescendingComparator<K> : Comparator<Map.Entry<K, Int>> {
    override fun compare(
        o1: Map.Entry<K, Int>,
        o2: Map.Entry<K, Int>
    ): Int {
        // Swapped operands reverse the order, so 5 sorts before 3.
        return o2.value.compareTo(o1.value)
    }
}
