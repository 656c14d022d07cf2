/*
 * Builds a plain-text report of the user and the device, and packs any text into a
 * length-prefixed, gzip-compressed Base64 string. createApplicationInfoMsg first has
 * Service.setInfo refresh the Global_Variables fields and then reads them, so the refresh must
 * stay first. EncodeDotNet does not depend on the report and works on any text.
 */
package com.dornetia.repdoctorvisits2.Class;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Builds the app-information message that "Send App Errors" mails, and encodes it in the format
 * the .NET side reads (the same one Service.decompress reads).
 */
public class MsgEncoder {

    /**
     * Refreshes the device info first, then writes one "name = value" line per field.
     */
    public static String createApplicationInfoMsg(Context context, String userNo, String password) {
        Service.setInfo(context, true);
        StringBuilder msg = new StringBuilder();
        addLine(msg, "UserNo", userNo);
        addLine(msg, "Password", password);
        addLine(msg, "Version", Global_Variables.Version);
        addLine(msg, "DeviceID", Global_Variables.DeviceID);
        addLine(msg, "SimID", Global_Variables.SimID);
        addLine(msg, "NetworkOP", Global_Variables.NetworkOP);
        addLine(msg, "GMail", Global_Variables.GMail);
        addLine(msg, "PhoneName", Global_Variables.PhoneName);
        addLine(msg, "FingerPrint", Global_Variables.FingerPrint);
        addLine(msg, "isDualSim", Global_Variables.isDualSim);
        addLine(msg, "imeiSIM1", Global_Variables.imeiSIM1);
        addLine(msg, "imeiSIM2", Global_Variables.imeiSIM2);
        addLine(msg, "isSIM1Ready", Global_Variables.isSIM1Ready);
        addLine(msg, "isSIM2Ready", Global_Variables.isSIM2Ready);
        addLine(msg, "SIM1SN", Global_Variables.SIM1SN);
        addLine(msg, "SIM2SN", Global_Variables.SIM2SN);
        addLine(msg, "SIM1OP", Global_Variables.SIM1OP);
        addLine(msg, "SIM2OP", Global_Variables.SIM2OP);
        addLine(msg, "Apps", Global_Variables.AppString);
        return msg.toString();
    }

    private static void addLine(StringBuilder msg, String name, String value) {
        // A null value is written as the text "null", which is how StringBuilder appends null.
        // Values are not escaped, so a value that contains a newline spans several lines.
        msg.append(name).append(" = ").append(value).append("\n");
    }

    /**
     * Base64 of the UTF-8 length as 4 little-endian bytes, followed by the gzip of the UTF-8 text.
     */
    public static String EncodeDotNet(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so these four calls store the length least
        // significant byte first: 3 bytes of text give 03 00 00 00, and 300 bytes give 2C 01 00
        // 00.
        out.write(data.length);
        out.write(data.length >> 8);
        out.write(data.length >> 16);
        out.write(data.length >> 24);
        // Closing the gzip stream at the end of the try writes its trailer, so toByteArray must
        // come after the block to get the complete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            // On an IOException the result is the empty string, not a partial encoding.
            return "";
        }
        // NO_WRAP keeps the Base64 output on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
