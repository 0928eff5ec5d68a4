/*
 * Int codes for the previous timing: missed, logged, absent, delayed, pending.
 */
package io.dalsavio.States

object PrevMedicationTimingStates {

    const val Missed: Int = 1
    const val HaveConsumptionEntry: Int = 2
    const val NoPrevMedicationTiming: Int = 3
    const val UserDelayed: Int = 4
    const val Pending: Int = 5

}
