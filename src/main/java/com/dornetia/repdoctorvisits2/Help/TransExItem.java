/*
 * Holds one row of the transition-expenses list as three strings, set once in the constructor and
 * read through the getters; the distance is kept as text, not as a number.
 */
package com.dornetia.repdoctorvisits2.Help;

/**
 * One transition-expenses row: the visit date, its destination and the distance in km.
 */
public class TransExItem {
    private String mDate;
    private String mDestination;
    private String mDistance;

    public TransExItem(String date, String destination, String distance) {
        mDate = date;
        mDestination = destination;
        mDistance = distance;
    }

    public String getmDate() {
        return mDate;
    }

    public String getmDestination() {
        return mDestination;
    }

    public String getmDistance() {
        return mDistance;
    }
}
