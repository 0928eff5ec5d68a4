/*
 * Mutable holder for an Int state, optional DateTime and ruleset index.
 */
package io.dalsavio.States

import org.dmfs.rfc5545.DateTime

class NextDirectMedicationTimingState(
    var state: Int,
    var dateTime: DateTime?,
    var rulesetIndex: Int?
) {
}
