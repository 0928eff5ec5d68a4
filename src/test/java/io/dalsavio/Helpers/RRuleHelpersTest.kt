/*
 * Checks RRuleHelpers on a schedule that starts in Berlin time and has two daily rules, 8:00 and
 * 20:30, while the default zone is UTC. splitRules separates the DTSTART line from the RRULE
 * lines. The lookups take epoch milliseconds, return a DateTime, and report through ruleIndex
 * which rule produced the match.
 */
package io.dalsavio.Helpers

import java.time.Instant
import java.util.TimeZone
import org.dmfs.rfc5545.DateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RRuleHelpersTest {
    /**
     * The blank line between the two RRULE lines must not produce an extra rule; the test expects
     * exactly two.
     */
    private val rules = RRuleHelpers.splitRules(
        "DTSTART;TZID=Europe/Berlin:20240101T090000\nRRULE:FREQ=DAILY;BYHOUR=8;BYMINUTE=0\n\nRRULE:FREQ=DAILY;BYHOUR=20;BYMINUTE=30"
    )

    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @Test
    fun nextAndPreviousTimingOverATwoRuleSchedule() {
        // 9:00 in Berlin on 2024-01-01 is UTC+1 in winter, which gives 08:00Z.
        assertEquals(ms("2024-01-01T08:00:00Z"), rules.startTime!!.timestamp)
        assertEquals(2, rules.rules!!.size)
        // Time of day in minutes: 20 * 60 + 30 = 1230.
        assertEquals(20 * 60L + 30, RRuleHelpers.getRuleTimeInDay(rules.rules!![1]))

        // From 12:00Z on 2024-03-10, the next timing is 20:30Z the same day from rule 1, and the
        // one after it is 08:00Z the next morning from rule 0.
        val next = RRuleHelpers.rulesetGetDateAfterInTimezone(rules, ms("2024-03-10T12:00:00Z"))
        assertEquals(ms("2024-03-10T20:30:00Z"), next.dateTime!!.timestamp)
        assertEquals(1, next.ruleIndex)
        assertEquals(ms("2024-03-11T08:00:00Z"), RRuleHelpers.getNextTimingAfter(rules, next.dateTime)!!.timestamp)

        val previous = RRuleHelpers.rulesetGetDateBeforeInTimezone(rules, ms("2024-03-10T12:00:00Z"))
        assertEquals(ms("2024-03-10T08:00:00Z"), previous.dateTime!!.timestamp)
        assertEquals(0, previous.ruleIndex)
        // At 07:00Z the morning timing has not come yet, so the search falls back to 20:30 the
        // previous evening, from rule 1.
        val beforeMorning = RRuleHelpers.rulesetGetDateBeforeInTimezone(rules, ms("2024-03-10T07:00:00Z"))
        assertEquals(ms("2024-03-09T20:30:00Z"), beforeMorning.dateTime!!.timestamp)
        assertEquals(1, beforeMorning.ruleIndex)
    }

    @Test
    fun aTimingAtTheReferenceIsTheNextOneButNotTheOneAfterIt() {
        val at = ms("2024-03-10T08:00:00Z")
        // A timing exactly at the reference counts as after it, while getNextTimingAfter is strict
        // and moves on to 20:30.
        assertEquals(at, RRuleHelpers.rulesetGetDateAfterInTimezone(rules, at).dateTime!!.timestamp)
        assertEquals(ms("2024-03-10T20:30:00Z"), RRuleHelpers.getNextTimingAfter(rules, DateTime(at))!!.timestamp)
    }

    @Test
    fun weeklyAndEveryOtherDaySchedulesKeepToTheirStart() {
        val weekly = RRuleHelpers.splitRules("DTSTART:20240101T000000Z\nRRULE:FREQ=WEEKLY;BYDAY=MO,WE;BYHOUR=9;BYMINUTE=0")
        // The 14th is a Sunday, so the latest Monday or Wednesday 9:00 before it is Wednesday the
        // 10th.
        assertEquals(ms("2024-01-10T09:00:00Z"), RRuleHelpers.rulesetGetDateBeforeInTimezone(weekly, ms("2024-01-14T12:00:00Z")).dateTime!!.timestamp)

        val everyOtherDay = RRuleHelpers.splitRules("DTSTART:20240101T000000Z\nRRULE:FREQ=DAILY;INTERVAL=2;BYHOUR=9;BYMINUTE=0")
        // Counting from the 1st with INTERVAL=2 gives the 1st, 3rd, 5th and so on, so the 2nd has
        // no timing and 9:00 on the 3rd comes next.
        assertEquals(ms("2024-01-03T09:00:00Z"), RRuleHelpers.rulesetGetDateAfterInTimezone(everyOtherDay, ms("2024-01-02T10:00:00Z")).dateTime!!.timestamp)
    }

    @Test
    fun nothingBeforeTheStart() {
        // Before DTSTART there is no timing: the result has a null dateTime and ruleIndex -1.
        val previous = RRuleHelpers.rulesetGetDateBeforeInTimezone(rules, ms("2023-12-31T12:00:00Z"))
        assertEquals(null, previous.dateTime)
        assertEquals(-1, previous.ruleIndex)
    }
}
