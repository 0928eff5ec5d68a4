/*
 * Bundles an action code with an optional rule-set result, two optional alarm times and a pending
 * consumption-entry list that starts empty.
 */
package io.dalsavio.ControllerObjects

import io.dalsavio.Helpers.RRuleHelpers.RuleSetInnerResult
import io.dalsavio.Services.ConsumptionService.ConsumptionEntry
import org.dmfs.rfc5545.DateTime

/*
Instructions command for alarm-listener
 */
class NextActionCommand(var actionType: Int, var rulesetResult: RuleSetInnerResult?, var alarmTiming: DateTime?, var secondaryAlarmTiming: DateTime?) {
    @JvmField
    var pendingConsumptionEntries = ArrayList<ConsumptionEntry>();
}
