package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import android.util.Log

class Logger {
    companion object{
        /**
         * A message prints only when this value is at least its level's value.
         */
        val level: LogLevel = LogLevel.VERBOSE

        fun v(tag: String, text: String) {
            if (level.value >= LogLevel.VERBOSE.value) {
                Log.v(tag, text)
            }
        }

        fun e(tag: String, text: String) {
            if (level.value >= LogLevel.ERROR.value) {
                Log.e(tag, text)
            }
        }
    }
}
