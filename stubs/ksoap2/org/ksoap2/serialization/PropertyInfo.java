/*
 * Stand-in for ksoap2-android, which no package registry here serves: only what the app calls,
 * written from its calls. A named request parameter.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
