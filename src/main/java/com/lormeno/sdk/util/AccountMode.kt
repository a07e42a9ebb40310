package com.lormeno.sdk.util

//登录方式信息
 enum class AccountMode(val mode:String) {
     // 账号密码方式登录
     ACCOUNT_LOGIN("0"),

     // 游客方式登录
      TOURIST_LOGIN("1")
}
