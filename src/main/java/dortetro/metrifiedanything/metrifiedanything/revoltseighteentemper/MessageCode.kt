/*
 * Gives each message type a fixed integer code, numbered consecutively from 101 to 106.
 */
package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

/**
 *
 * 消息编码
 */
enum class MessageCode(val code: Int) {
    CHECK_UPDATE(101),
    SDK_START_LOGIN(102),

    SERVER_MODE_1(103),

    SERVER_MODE_2(104),

    START_UNZIP_OBB_FILE(105),
    FINISH_UNZIP_OBB_FILE(106),
}
