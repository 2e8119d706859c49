/*
 * Mutable holder, filled through setters, for subnet details: prefix length, the broadcast
 * address, and the first and last host as byte arrays, plus an optional code. The arrays are kept
 * by reference, not copied, so later changes by the caller show through the getters.
 */
package com.tools.netgel.netx;

public class PingPacket {

    private int prefixLength;
    private byte[] broadcastAddress;
    private byte[] lastHost;
    private byte[] firstHost;
    /**
     * Null until setCode is called, so callers must check it before unboxing.
     */
    private Integer code = null;

    PingPacket() {
    }

    int getPrefixLength() {
        return prefixLength;
    }

    void setPrefixLength(int _prefixLength) {
        prefixLength = _prefixLength;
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
