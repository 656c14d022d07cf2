/*
 * Stand-in for ksoap2-android's Base64 (org.kobjects), which no package registry here serves:
 * hands on to the platform's decoder.
 */
package org.kobjects.base64;

public class Base64 {
    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
