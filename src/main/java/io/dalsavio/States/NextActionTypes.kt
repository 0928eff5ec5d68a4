/*
 * Int codes naming the next action, from ended to user-delayed.
 */
package io.dalsavio.States

object NextActionTypes {

    const val Ended: Int = 0
    const val PrevTimingMissed: Int = 1
    const val NextTiming: Int = 2
    const val PrevTimingUserDelayed: Int = 4
}
