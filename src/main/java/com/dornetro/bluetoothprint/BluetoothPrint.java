package com.dornetro.bluetoothprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity 调用入口：已配对列表、搜索、连接。结果经 Utils 发回 Unity。
 * Devices go as JSON {"name","address"}; the connect result as "true"/"false"; the connection state as its code
 * (101 connected, 102 failed).
 */
public class BluetoothPrint {

    private static final BroadcastReceiver sFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                context.getApplicationContext().unregisterReceiver(this);
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Utils.SeachBlueResult(DeviceJson(device).toString());
        }
    };

    /** 已配对的设备 → GetBlueLists */
    public static void GetBlueLists() {
        JSONArray arr = new JSONArray();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            arr.put(DeviceJson(device));
        }
        Utils.UnityGetBlueLists(arr.toString());
    }

    /** 开始搜索，每找到一台 → SeachBlueResult */
    public static void SeachBlue() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        UnityPlayer.currentActivity.getApplicationContext().registerReceiver(sFoundReceiver, filter);
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    /** 后台连接打印机 → ConnPrinterResult；连接状态 → BlueConnStateResult */
    public static void ConnPrinter(String address) {
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            Utils.BlueConnState(String.valueOf(msg.what));
            return true;
        });
        new Thread(() -> {
            boolean ok = PrinterInstance.getPrinterInstance(address, handler).openConnection();
            Utils.ConnPrinterResult(String.valueOf(ok));
        }).start();
    }

    private static JSONObject DeviceJson(BluetoothDevice device) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", device.getName());
            obj.put("address", device.getAddress());
        } catch (JSONException ignore) {
        }
        return obj;
    }
}
