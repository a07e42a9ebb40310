package com.lormeno.sdk.util

//悬浮球状态
 enum class FloatBallStatus {
    //默认显示
    DEFAULT_STATUS,
    //点击状态
    CLICK_STATUS,
    //显示用户中心状态
    SHOW_USER_CENTER_STATUS,
    //隐藏悬浮球
    HIDE_FLOAT_BALL
}
