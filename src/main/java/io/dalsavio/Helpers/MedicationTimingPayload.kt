/*
 * Holds what an alarm carries for one medication dose and converts it to and from a JSON string.
 * toJsonString writes every field except originalPayload and adds secondaryAlarmTiming only when
 * it is set. parse reads the fields back and keeps the raw string in originalPayload. The two
 * methods must agree on key names, and parse requires most keys to be present.
 */
package io.dalsavio.Helpers

import java.util.TimeZone
import kotlin.jvm.JvmStatic
import org.dmfs.rfc5545.DateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MedicationTimingPayload {
    @JvmField
    var medicationId: String? = null
    /**
     * Defaults to 0 and is always serialized, so a payload whose rule was never assigned reads
     * back as 0.
     */
    @JvmField
    var ruleIndex = 0
    @JvmField
    var petIds: ArrayList<String>? = null
    @JvmField
    var dosageAmount: Double? = null
    @JvmField
    var dosageTimestamp: Long? = null
    @JvmField
    var notificationTitle: String? = null
    @JvmField
    var notificationBody: String? = null
    @JvmField
    var secondaryAlarmTiming: DateTime? = null
    @JvmField
    var displayTimeFormat: String? = null
    @JvmField
    var dosageTime: Long? = null
    /**
     * Set only by parse to the exact input string; toJsonString never writes it.
     */
    var originalPayload: String? = null

    fun toJsonString(): String {
        val obj = JSONObject()
        try {
            obj.put("medicationId", medicationId)
            obj.put("ruleIndex", ruleIndex)
            val petIdsJsonArray = JSONArray()
            // petIds must be non-null; the !! throws NullPointerException, which the JSONException
            // handler does not catch.
            for (petId in petIds!!) {
                petIdsJsonArray.put(petId)
            }
            obj.put("petIds", petIdsJsonArray)

            // Putting a null value leaves the key out. parse requires dosageAmount,
            // dosageTimestamp, dosageTime, notificationBody and displayTimeFormat, so a payload
            // written with any of these null parses to null.
            obj.put("dosageAmount", dosageAmount)
            obj.put("dosageTimestamp", dosageTimestamp)
            obj.put("dosageTime", dosageTime)
            obj.put("notificationTitle", notificationTitle)
            obj.put("notificationBody", notificationBody)
            if (secondaryAlarmTiming != null) {
                // Written with DateTime.toString and read back with DateTime.parse in the default
                // time zone.
                obj.put("secondaryAlarmTiming", secondaryAlarmTiming.toString())
            }
            obj.put("displayTimeFormat", displayTimeFormat)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return obj.toString()
    }

    companion object {
        @JvmStatic
        fun parse(payload: String?): MedicationTimingPayload? {
            try {
                val json = JSONObject(payload)

                val medicationId = json.getString("medicationId")
                val ruleIndex = json.getInt("ruleIndex")
                val strIds = json.getJSONArray("petIds")
                var petIds = ArrayList<String>()
                for (i in 0 until strIds.length()) {
                    petIds.add(strIds.getString(i))
                }
                val dosageAmount = json.getDouble("dosageAmount")
                val dosageTimestamp = json.getLong("dosageTimestamp")
                val dosageTime = json.getLong("dosageTime")
                val body = json.getString("notificationBody")
                var secondaryAlarmTiming: DateTime? = null
                if (json.has("secondaryAlarmTiming")) {
                    // Interpreted in the device's default time zone at the time of parsing, not
                    // the zone in which it was written.
                    secondaryAlarmTiming = DateTime.parse(TimeZone.getDefault(), json.getString("secondaryAlarmTiming"))
                }

                val timingPayload = MedicationTimingPayload()
                timingPayload.originalPayload = payload
                timingPayload.medicationId = medicationId
                timingPayload.ruleIndex = ruleIndex
                timingPayload.petIds = petIds
                timingPayload.dosageAmount = dosageAmount
                timingPayload.dosageTimestamp = dosageTimestamp
                timingPayload.dosageTime = dosageTime
                // The title is optional: a missing key yields null instead of failing the parse.
                timingPayload.notificationTitle = json.optString("notificationTitle", null)
                timingPayload.notificationBody = body
                timingPayload.secondaryAlarmTiming = secondaryAlarmTiming
                timingPayload.displayTimeFormat = json.getString("displayTimeFormat")
                return timingPayload
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }
}
