/*
 * Forwards plugin events to a Unity scene object through UnitySendMessage, each helper naming one
 * receiving method, and formats bytes as hex text. UnityGameObjectName must be set before any
 * send, since every helper targets it.
 */
package com.dornetro.bluetoothprint;

import com.unity3d.player.UnityPlayer;

public class Utils
{
    public static String UnityGameObjectName;

    public static void UnityMessage(String msg){
        UnityPlayer.UnitySendMessage(UnityGameObjectName, "Message", msg);
    }

    public static void UnityUguiNoticeBox(String msg){
        UnityPlayer.UnitySendMessage(UnityGameObjectName, "NoticeBox", msg);
    }

    public static void UnityMessageBox(String msg){
        UnityPlayer.UnitySendMessage(UnityGameObjectName, "MessageBox", msg);
    }

    public static void UnityGetBlueLists(String msg){
        UnityPlayer.UnitySendMessage(UnityGameObjectName, "GetBlueLists", msg);
    }

    public static void SeachBlueResult(String msg){
        UnityPlayer.UnitySendMessage(UnityGameObjectName, "SeachBlueResult", msg);
    }

    public static void ConnPrinterResult(String msg){
        UnityPlayer.UnitySendMessage(UnityGameObjectName, "ConnPrinterResult", msg);
    }

    public static void BlueConnState(String msg){
        UnityPlayer.UnitySendMessage(UnityGameObjectName, "BlueConnStateResult", msg);
    }

    /**
     * Formats the first length bytes as two-digit lowercase hex, each followed by a space, so
     * {0x0A, 0xFF} with length 2 gives "0a ff "; a null or empty array gives null, and a length
     * past the array end throws.
     */
    public static String bytesToHexString(byte[] src, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }

        for (int i = 0; i < length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv).append(" ");
        }
        return stringBuilder.toString();
    }
}
