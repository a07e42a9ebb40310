package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import android.util.Log

class Logger {
    companion object{
        /**
         * A message prints only when its level's value is at least this value.
         */
        val level: LogLevel = LogLevel.VERBOSE

        fun v(tag: String, text: String) {
            if (LogLevel.VERBOSE.value >= level.value) {
                Log.v(tag, text)
            }
        }

        fun e(tag: String, text: String) {
            if (LogLevel.ERROR.value >= level.value) {
                Log.e(tag, text)
            }
        }
    }
}
