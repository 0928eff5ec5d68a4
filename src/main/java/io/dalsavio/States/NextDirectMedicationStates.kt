/*
 * Int codes telling whether the next direct medication timing was consumed.
 */
package io.dalsavio.States

object NextDirectMedicationStates {

    const val Consumed: Int = 1
    const val NotConsumed: Int = 2
    const val NoNextTiming: Int = 3
}
