/*
 * Pairs a message string with an optional value that defaults to null.
 */
package com.rentatro.smarthome.base

class MessageWrap(val message:String,val value:Any?){
    companion object{
        fun getInstance(message:String,value:Any?=null):MessageWrap{
            return MessageWrap(message,value)
        }
    }
}
