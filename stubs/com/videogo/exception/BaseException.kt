// Stand-in for the EZVIZ camera SDK (not served): the error the SDK's cloud calls throw.
package com.videogo.exception

open class BaseException(message: String?, val errorCode: Int) : Exception(message) {
    override fun toString() = "BaseException(errorCode=$errorCode, message=$message)"
}
