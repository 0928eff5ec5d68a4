/*
 * Writes log messages as documents in the current user's Firestore logs collection, stamped both
 * in seconds and as a UTC string. getInstance builds a shared instance whose setup copies the
 * database handle and user id from DbHelper. log2 launches a main-dispatcher coroutine, so callers
 * need not suspend. Nothing is written when the logger setting is off or no user id is known.
 */
package io.dalsavio.Helpers

import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.dmfs.rfc5545.DateTime

class AppLogger {
    /**
     * The quoted T and Z are literal text, and the UTC zone makes the Z suffix accurate.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    var mDb: FirebaseFirestore? = null
    var userId: String? = null

    companion object {
        private var _instance: AppLogger? = null
        private val scope = CoroutineScope(Job() + Dispatchers.Main);
        suspend fun getInstance(): AppLogger {
            // An instance without a user id is rebuilt on every call until setup finds one.
            if (_instance == null || _instance?.userId == null) {
                _instance = AppLogger()
                _instance!!.setup()
                return _instance!!
            } else {
                return _instance!!
            }
        }

        fun log2(tag: String, message: String) {
            if (DefaultSettings.appAlarmLoggerEnabled) {
                scope.launch {
                    val l = getInstance();
                    l.log("$tag: $message");
                }
            }
        }
    }

    suspend fun setup() {
        if (DefaultSettings.appAlarmLoggerEnabled) {
            val dbHelper = DbHelper.getInstance()
            mDb = dbHelper.db
            userId = dbHelper.userId
        }
    }

    fun log(message: String) {
        if (mDb == null || userId == null) return

        val data = HashMap<String, Any>()
        val now = DateTime.now()
        data["message"] = message
        // Milliseconds become fractional seconds, so 1500 ms is stored as 1.5.
        data["timestamp"] = now.timestamp / 1000.0
        data["timestampString"] = timestampFormat.format(Date(now.timestamp))
        mDb!!.document("user_logs/$userId")
                .collection("logs")
                .add(data)
    }
}
