/*
 * Pairs a state code with a non-null rule-set result.
 */
package io.dalsavio.ControllerObjects

import io.dalsavio.Helpers.RRuleHelpers.RuleSetInnerResult

class UnconsumedTimingSearchResult(@JvmField var state: Int, @JvmField var rulesetResult: RuleSetInnerResult)
