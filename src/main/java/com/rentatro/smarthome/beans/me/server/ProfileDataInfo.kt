/*
 * Wraps one non-null profile in its own object under a profile field.
 */
package com.rentatro.smarthome.beans.me.server

import com.rentatro.smarthome.beans.me.ProfileData

data class ProfileDataInfo(var profile: ProfileData)
