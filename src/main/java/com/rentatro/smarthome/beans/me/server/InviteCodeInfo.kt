/*
 * Holds only a home identifier, used as the invite-code data.
 */
package com.rentatro.smarthome.beans.me.server

data class InviteCodeInfo(val homeId: String)
