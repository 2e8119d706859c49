/*
 * A plain holder of four strings that is filled through setters after the empty constructor and
 * attached to the phone's ConnectionProfile. All fields stay null until set, and sdk is kept as a
 * string rather than a number.
 */
package com.tools.netgel.netx;

/**
 * This phone's OS details as NetworkScanner stores them: the model, the build, the Android
 * release and the API level (sdk).
 */
public class Credentials {

    private String model;
    private String build;
    private String release;
    private String sdk;

    Credentials() {
    }

    String getModel() {
        return model;
    }

    void setModel(String model) {
        this.model = model;
    }

    String getBuild() {
        return build;
    }

    void setBuild(String build) {
        this.build = build;
    }

    String getRelease() {
        return release;
    }

    void setRelease(String release) {
        this.release = release;
    }

    String getSdk() {
        return sdk;
    }

    void setSdk(String sdk) {
        this.sdk = sdk;
    }
}
