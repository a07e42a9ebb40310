package com.lormeno.sdk.sdk.bean

class GameSdkUserInfo(
    var userId:String,      //游戏内的用户ID
    var roleName:String,     //游戏内的用户角色名称
    var serverName:String,   //服务器名称
    var roleLevel:String,    //用户游戏等级
    var roleVip:String,      //用户的VIP等级
)
