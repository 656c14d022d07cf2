/*
 * Reads per-slot phone and SIM details and picks the API by SDK level. Where the platform has
 * slot-indexed calls they are used; otherwise only slot 0 is answered, and other slots get an
 * empty or absent result. getInstance makes a new object around the TelephonyManager on every
 * call.
 */
package com.dornetia.repdoctorvisits2.Class;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * Per-slot device and SIM details (slot 1 is index 0). Calls the platform refuses throw; callers
 * catch them.
 */
public class TelephonyInfo {
    private final TelephonyManager telephonyManager;

    private TelephonyInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo(context);
    }

    public String getImsiSIM1() {
        return getDeviceId(0);
    }

    public String getImsiSIM2() {
        return getDeviceId(1);
    }

    public String getSIM1SN(Context context) {
        SubscriptionInfo info = getSubscription(context, 0);
        // Empty when the slot has no active subscription or the SDK is below LOLLIPOP_MR1.
        return info == null ? "" : info.getIccId();
    }

    public String getSIM2SN(Context context) {
        SubscriptionInfo info = getSubscription(context, 1);
        return info == null ? "" : info.getIccId();
    }

    public String getSIM1OP(Context context) {
        SubscriptionInfo info = getSubscription(context, 0);
        // String.valueOf turns a null carrier name into the text "null", not an empty string.
        return info == null ? "" : String.valueOf(info.getCarrierName());
    }

    public String getSIM2OP(Context context) {
        SubscriptionInfo info = getSubscription(context, 1);
        return info == null ? "" : String.valueOf(info.getCarrierName());
    }

    public boolean isSIM1Ready() {
        return getSimState(0) == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isSIM2Ready() {
        return getSimState(1) == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isDualSIM() {
        // Below M this is always false, and getPhoneCount is not called there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telephonyManager.getPhoneCount() > 1;
    }

    /**
     * getImei on O and later, getDeviceId(slot) on M and N, and below M getDeviceId() for slot 0
     * only, with "" for any other slot.
     */
    private String getDeviceId(int slot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return telephonyManager.getImei(slot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return telephonyManager.getDeviceId(slot);
        return slot == 0 ? telephonyManager.getDeviceId() : "";
    }

    private int getSimState(int slot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return telephonyManager.getSimState(slot);
        // Before O only slot 0's state is readable; other slots count as absent, so isSIM2Ready is
        // false there.
        return slot == 0 ? telephonyManager.getSimState() : TelephonyManager.SIM_STATE_ABSENT;
    }

    private SubscriptionInfo getSubscription(Context context, int slot) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return null;
        return SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slot);
    }
}
