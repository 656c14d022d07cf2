/*
 * Stand-in for ksoap2-android, which no package registry here serves: only what the app calls,
 * written from its calls. A simple value of the reply; toString gives its text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String text;

    public SoapPrimitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
