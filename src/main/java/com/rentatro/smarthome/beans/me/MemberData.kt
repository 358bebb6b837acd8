/*
 * Wraps a single MemberRes value under the res property.
 */
package com.rentatro.smarthome.beans.me

data class MemberData(val res: MemberRes)
