/*
 * Maps string identifiers to stable integer ids and persists the map as one JSON string in the
 * default shared preferences under AlarmIdMap. getUniqueId allocates and saves a new id the first
 * time an identifier is seen. idExists only reads, which is why AlarmService checks it first when
 * it must not create an id.
 */
package io.dalsavio.Services

import android.content.Context
import androidx.preference.PreferenceManager
import org.json.JSONObject

open class AlarmIdService(private val mContext: Context) {
    open fun getUniqueId(identifier: String): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        val alarmIdMapString = sharedPreferences.getString(AlarmIdMap, null)
        val alarmIdMap: JSONObject
        if (alarmIdMapString == null) {
            alarmIdMap = JSONObject()
            // With no saved map, numbering starts from 1000, so the first identifier gets 1001,
            // the next 1002, and so on.
            alarmIdMap.put("_highestId", 1000)
        } else {
            alarmIdMap = JSONObject(alarmIdMapString)
        }
        for (key in alarmIdMap.keys()) {
            if (key == identifier) {
                return alarmIdMap.getInt(key)
            }
        }
        val nextId = alarmIdMap.getInt("_highestId") + 1
        alarmIdMap.put("_highestId", nextId)
        alarmIdMap.put(identifier, nextId)
        val editor = sharedPreferences.edit()
        editor.putString(AlarmIdMap, alarmIdMap.toString())
        // commit writes synchronously, so the new id is stored before it is returned and used as a
        // request code.
        editor.commit()
        return nextId
    }

    open fun idExists(identifier: String): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        val alarmIdMapString = sharedPreferences.getString(AlarmIdMap, null)
        val alarmIdMap: JSONObject
        if (alarmIdMapString == null) {
            alarmIdMap = JSONObject()
            alarmIdMap.put("_highestId", 1000)
        } else {
            alarmIdMap = JSONObject(alarmIdMapString)
        }
        for (key in alarmIdMap.keys()) {
            if (key == identifier) {
                return true
            }
        }
        return false
    }

    companion object {
        const val AlarmIdMap = "AlarmService.AlarmIdMap"
    }
}
