/*
 * Holds lookup tables that turn operation keys and server command codes into Chinese display text,
 * and sends operation records to the server in the background. The tables are filled in init, so
 * they are ready as soon as the object is constructed. Device command text comes from the device
 * manager first, with local formatting as the fallback.
 */
package com.rentatro.smarthome.manager

import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.OperateInfo
import com.rentatro.smarthome.beans.operate.OperationData
import com.rentatro.smarthome.beans.operate.OperationUI
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OperateManager {
    val gson = Gson()

    companion object {
        // Each constant is also a key in operateMap, and its text matches the key except for
        // IGNORE.
        val CMD = "开启模式"
        val ADD = "添加模式"
        val EDIT = "编辑模式"
        val DELETE = "删除模式"
        val POWER_ON = "开启设备"
        val POWER_OFF = "关闭设备"
        val JOIN = "加入家庭"
        val Member_DELETE = "删除成员"
        val LEAVE = "离开家庭"
        val EDIT_ALARM = "处理报警"
        val IGNORE = "忽略报警"
        val DELAY = "暂不处理"


    }

    val operationUIMap = mutableMapOf<String, OperationUI>()
    val operateMap = mutableMapOf<String, String>()
    /**
     * The outer key is a server operation type, and the inner map turns a command code into a
     * label.
     */
    val operateDesc = mutableMapOf<String, MutableMap<String, String>>()

    init {
        operateMap[CMD] = "开启模式"
        operateMap[ADD] = "添加模式"
        operateMap[EDIT] = "编辑模式"
        operateMap[DELETE] = "删除模式"
        operateMap[POWER_ON] = "开启设备"
        operateMap[POWER_OFF] = "关闭设备"
        operateMap[JOIN] = "加入家庭"
        operateMap[Member_DELETE] = "删除成员"
        operateMap[LEAVE] = "离开家庭"
        operateMap[EDIT_ALARM] = "处理报警"
        operateMap[IGNORE] = "忽略"
        operateMap[DELAY] = "暂不处理"

        operateDesc["ack_mode"] = mutableMapOf(
            "update" to "新建/编辑",
            "run" to "执行",
            "del" to "删除"
        )
        // run_mode shares the same inner map instance as ack_mode, so a change made through either
        // key shows under both.
        operateDesc["run_mode"] = operateDesc["ack_mode"]!!
        operateDesc["ack_cmd"] = mutableMapOf(
            "1" to "开启",
            "true" to "开启",
            "0" to "关闭",
            "false" to "关闭"
        )


    }

    fun operateAdd(homeId: String, data: OperateInfo, userId: String, token: String) {
        // Returns at once; a failed request is only printed and logged, never reported to the
        // caller.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val service = RetrofitFactory.instance.getService(ApiService::class.java)
                val result = service.operateRecordAdd(data, homeId, userId, token)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", e.message.toString())
            }
        }
    }

    fun initData(operationData: OperationData) {
        for (operation in operationData.operations) {
            when (operation.operation) {

            }
        }
    }


    fun getDesc(cmd: String, value: String?): String {
        // A known property name is returned alone, without the value.
        val property = MyApplication.deviceManager.getPropertyName(cmd)
        // 查找属性名称，找到则直接返回
        when (property) {
            null -> {}
            else -> return property
        }

        var valueX = value
        when (cmd) {
            "switch" -> {
                valueX = when (value) {
                    "true" -> "开"
                    "1" -> "开"
                    else -> "关"
                }
            }

            "setTemp" -> {
                valueX = "$value℃"
            }

        }
        // e.g. ("switch","1") gives "switch:开" and ("setTemp","26") gives "setTemp:26℃".
        return "$cmd:$valueX"
    }

    fun getServerOperateDesc(type: String, cmd: String): String? {
        // An unknown type throws through !!, while an unknown cmd returns null; for example
        // ("ack_cmd","true") gives "开启".
        return operateDesc[type]!![cmd]

    }


}
