/*
 * Builds the text of an SSDP M-SEARCH discovery request anew on each toString call, with
 * CRLF-terminated header lines and a fixed search target, ended by the blank line that closes the
 * header block.
 */
package com.rentatro.smarthome.mqtt

class SSDPSearchMsg {

    override fun toString(): String {
        val ssdpRequestLine = "M-SEARCH * HTTP/1.1"
        val sb: StringBuilder = StringBuilder()
        sb.append(ssdpRequestLine).append("\r\n")
        sb.append("Host:239.255.255.250:1900").append("\r\n")
        sb.append("MAN:\"ssdp:discover\"").append("\r\n")
        sb.append("MX:3").append("\r\n")
        sb.append("ST:urn:RentaTroSmartHub").append("\r\n")
        sb.append("\r\n")
        return sb.toString()
    }

}
