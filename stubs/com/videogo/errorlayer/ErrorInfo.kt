// Stand-in for the EZVIZ camera SDK (not served): the error a player reports with a play-failure message.
package com.videogo.errorlayer

class ErrorInfo(val errorCode: Int, val description: String?) {
    override fun toString() = "ErrorInfo(errorCode=$errorCode, description=$description)"
}
