/*
 * Int outcomes of an unconsumed-timing search: found, limit exceeded, or ended.
 */
package io.dalsavio.States

object UnconsumedTimingSearchStates {

    const val Found: Int = 1
    const val ExceedSearch: Int = 2
    const val MedicationEnded = 3
}
