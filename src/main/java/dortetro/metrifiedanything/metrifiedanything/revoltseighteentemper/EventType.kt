/*
 * Names the kinds of event the code can tag, one constant per kind.
 */
package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

enum class EventType {

    CHANGE_VIEW,
    CHANGE_LANGUAGE,
    REFRESH,
    START_GAME,
    PEI,
    GIVE_LIKE,
    CONTACT,
    REPORT_TO_THIRD,
    OPEN_URL,
    /**
     * 切换账号
     */
    SWITCH_ACCOUNT,
    USER_CENTER,
}
