package com.tools.netgel.netx;

public class PingPacket {

    private int sequence;
    private byte[] broadcastAddress;
    private byte[] lastHost;
    private byte[] firstHost;
    private Integer code = null;

    PingPacket() {
    }

    int getSequence() {
        return sequence;
    }

    void setSequence(int _sequence) {
        sequence = _sequence;
    }

    void setCode(Integer _code) {
        code = _code;
    }

    void setBroadcastAddress(byte[] _broadcastAddress) {
        broadcastAddress = _broadcastAddress;
    }

    void setLastHost(byte[] _lastHost) {
        lastHost = _lastHost;
    }

    byte[] getBroadcastAddress() {
        return broadcastAddress;
    }

    void setReservedA(byte[] _reserved) {
    }

    byte[] getLastHost() {
        return lastHost;
    }

    Integer getCode() {
        return code;
    }

    void setFirstHost(byte[] _firstHost) {
        firstHost = _firstHost;
    }

    void setReservedB(byte[] _reserved) {
    }

    byte[] getFirstHost() {
        return firstHost;
    }
}
