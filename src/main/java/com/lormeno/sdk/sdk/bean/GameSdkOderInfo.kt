package com.lormeno.sdk.sdk.bean

class GameSdkOderInfo (
    var goodsId:String,  //商品ID
    var cpOrderNo:String,        //订单号
    var orderSubject:String,     //订单信息
    var suggestCurrency:String,  //货币单位
    var extrasParams:String,     //额外的参数
    var callbackUrl:String,      //自定义callback
    var amount:String,           //支付的总金额
   )
