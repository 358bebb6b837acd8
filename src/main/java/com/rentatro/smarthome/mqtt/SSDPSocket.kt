package com.rentatro.smarthome.mqtt

import com.rentatro.smarthome.Constant
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket

/**
 * Multicast socket for the hub search: sends the SSDP M-SEARCH to the SSDP group and receives
 * the hubs' answers. Each call throws IOException on failure.
 */
class SSDPSocket {
    private val group: InetAddress = InetAddress.getByName(Constant.ADDRESS)
    private val socket = MulticastSocket().apply { soTimeout = Constant.TIMEOUT }

    fun send() {
        val data = SSDPSearchMsg().toString().toByteArray()
        socket.send(DatagramPacket(data, data.size, group, Constant.PORT))
    }

    fun receive(): DatagramPacket {
        val packet = DatagramPacket(ByteArray(Constant.MAX_LENGTH), Constant.MAX_LENGTH)
        socket.receive(packet)
        return packet
    }

    fun close() {
        socket.close()
    }
}
