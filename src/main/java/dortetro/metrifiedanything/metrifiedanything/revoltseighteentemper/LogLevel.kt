/*
 * Maps each log level to a number that rises with severity.
 */
package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

/**
 * 日志级别
 */
enum class LogLevel(val value: Int) {
    VERBOSE(1),
    DEBUG(2),
    INFO(3),
    WARN(4),
    ERROR(5),
}
