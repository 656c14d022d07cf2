/*
 * Stand-in for ksoap2-android, which no package registry here serves: only what the app calls,
 * written from its calls. SOAP 1.1 envelopes only.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
