package com.tools.netgel.netx;

public class PingPacket {

    private int sequence;
    private byte[] payload;
    private byte[] digest;
    private byte[] signature;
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

    void setPayload(byte[] _payload) {
        payload = _payload;
    }

    void setDigest(byte[] _digest) {
        digest = _digest;
    }

    byte[] getPayload() {
        return payload;
    }

    void setReservedA(byte[] _reserved) {
    }

    byte[] getDigest() {
        return digest;
    }

    Integer getCode() {
        return code;
    }

    void setSignature(byte[] _signature) {
        signature = _signature;
    }

    void setReservedB(byte[] _reserved) {
    }

    byte[] getSignature() {
        return signature;
    }
}
