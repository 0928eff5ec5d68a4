/*
 * Holds a state code and optional rule-set result from an earlier timing lookup, plus an optional
 * delay entry and a pending consumption list starting empty.
 */
package io.dalsavio.ControllerObjects

import io.dalsavio.Helpers.RRuleHelpers.RuleSetInnerResult
import io.dalsavio.Services.ConsumptionService.ConsumptionEntry
import io.dalsavio.Services.UserDelayTimingService.DelayEntry

class PreviousTimingResult(@JvmField var state: Int, @JvmField var rulesetResult: RuleSetInnerResult?) {
    /**
     * This constructor needs a non-null rule-set result; the primary constructor leaves the delay
     * entry null.
     */
    constructor(state: Int, rulesetResult: RuleSetInnerResult, delayEntry: DelayEntry?): this(state, rulesetResult) {
        this.delayEntry = delayEntry
    }

    @JvmField
    var pendingConsumptionEntries = ArrayList<ConsumptionEntry>()
    @JvmField
    var delayEntry: DelayEntry? = null

}
