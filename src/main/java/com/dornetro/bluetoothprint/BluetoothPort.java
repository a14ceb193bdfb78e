/*
 * Holds one RFCOMM socket to a Bluetooth device and offers raw byte writes and reads on it. A
 * connect tries a secure socket, then after a failure waits two seconds and tries once more with
 * an insecure one; on success it takes the socket's streams, otherwise it closes everything.
 * Connection outcomes go as int states to an optional Handler, and write and read report failure
 * through negative return codes rather than exceptions. close keeps the device so open can
 * reconnect, while disConn drops it too.
 */
package com.dornetro.bluetoothprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPort {

    private  BluetoothAdapter mAdapter;
    /**
     * The same UUID serves the secure first attempt and the insecure retry.
     */
    private final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**连接蓝牙的socket*/
    private BluetoothSocket mSocket;

    private BluetoothDevice mDevice;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Handler mHandler;

    /**
     * Starts at 103; set to 101 after a successful connect and 102 after a failed one.
     */
    private int mState;                         //当前状态

    /**
     * 构造函数
     * @param device:蓝牙设备
     * @param mHandler：消息活动句柄
     */
    public BluetoothPort(BluetoothDevice device,  Handler mHandler) {
        this.mHandler = mHandler;
        this.mDevice = device;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = 103;
    }

    public BluetoothPort(String address,  Handler mHandler) {
        this.mHandler = mHandler;
        this.mAdapter = BluetoothAdapter.getDefaultAdapter();
        this.mDevice = mAdapter.getRemoteDevice(address);
        mState = 103;
    }

    public boolean open(){
        // Any state other than the initial 103 means an earlier socket may still be held, so it is
        // closed before connecting again.
        if (mState != 103){
            close();
        }

        return  connect2Device();
    }

    public boolean ChangeDevice(String macAddress){
        // disConn clears mDevice, so the new device is resolved before open; resetting to 103
        // keeps open from closing a second time.
        disConn();
        mState = 103;
        mDevice = mAdapter.getRemoteDevice(macAddress);
        return  open();
    }
    /**
     * 连接蓝牙设备
     * @return 连接成功返回true
     */
    private boolean connect2Device(){
        // Cancel discovery because it will slow down the connection
        if (mAdapter.isDiscovering()){
            mAdapter.cancelDiscovery();
        }

        boolean isErr = false;
        try{
            //创建一个Socket连接：只需要服务器在注册时的UUID号
            this.mSocket = this.mDevice.createRfcommSocketToServiceRecord(this.PRINTER_UUID);
            //连接
            this.mSocket.connect();

        }catch(IOException e){
            e.printStackTrace();
            try {
                if (this.mSocket != null){
                    this.mSocket.close();
                }

                // The failed socket is closed and the calling thread blocks two seconds before the
                // retry, so a failed first attempt costs at least that long.
                Thread.sleep(2000);
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            isErr = ReTryConnect();		//再试一次
        }catch(Exception e){
            try {
                if (this.mSocket != null){
                    this.mSocket.close();
                }

                Thread.sleep(2000);
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            isErr = ReTryConnect();		//再试一次
        }

        if (!isErr){
            try {
                inputStream = this.mSocket.getInputStream();
                outputStream = this.mSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                isErr = true;
            }
        }

        // On failure close releases any partly opened socket; the method returns the inverse of
        // isErr.
        if(isErr){
            setState(102);
            close();
        }else{
            setState(101);
        }

        return (!isErr);
    }

    /**
     * Returns true on failure and false on success, so its result can be stored straight into
     * isErr.
     */
    private boolean ReTryConnect(){
        try{
            //创建一个Socket连接：只需要服务器在注册时的UUID号
            this.mSocket = this.mDevice.createInsecureRfcommSocketToServiceRecord(this.PRINTER_UUID);
            //连接
            this.mSocket.connect();

        }catch(Exception e){
            if (this.mSocket != null){
                try {
                    mSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();

            return true;
        }
        return false;
    }

    public void close(){
        try {
            if (this.mSocket != null){
                this.mSocket.close();
            }
            if (outputStream != null){
                outputStream.close();
            }
            if (inputStream != null){
                inputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Fields are cleared even if a close threw, so later write calls return -3 and read calls
        // return -1.
        mSocket = null;
        outputStream = null;
        inputStream = null;
    }


    public void disConn(){
        try {
            if (this.mSocket != null){
                this.mSocket.close();
            }
            if (outputStream != null){
                outputStream.close();
            }
            if (inputStream != null){
                inputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Unlike close, the device is dropped too; open then returns false until ChangeDevice
        // assigns a new one.
        mDevice = null;
        mSocket = null;
        outputStream = null;
        inputStream = null;
    }

    /**
     * Returns the full buffer length on success, -3 when no stream is open, -1 on an IOException
     * and -2 on any other exception.
     */
    public int write(byte[] buf){
        try {
            if (outputStream == null){
                return -3;
            }

            outputStream.write(buf);
            outputStream.flush();

        }catch (IOException e){
            e.printStackTrace();
            return  -1;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

        return buf.length;
    }


    /**
     * Does not wait: reads only when available reports bytes, returning 0 when nothing is waiting
     * and -1 when closed or on error.
     */
    public int read(byte[] buf){
        int rdcount = -1;
        try {
            if (inputStream == null){
                return -1;
            }

            rdcount = inputStream.available();
            if (rdcount > 0){
                rdcount = inputStream.read(buf);
            }
        }catch (IOException e){
            e.printStackTrace();
            return  -1;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return  rdcount;
    }

    /**
     * Polls available every 50 ms until data arrives or timeout ms have passed, then reads once; a
     * timeout of 120 gives polls after about 50, 100 and 150 ms, and a timeout of 50 or less gives
     * one poll.
     */
    public int read(int timeout, byte[] buf){
        int rdcount = -1;
        try {
            if (inputStream == null){
                return -1;
            }

            int elapsedTime = 0;		//已经过去的时间
            while (true){
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                rdcount = inputStream.available();
                if (rdcount > 0){
                    break;
                }

                elapsedTime += 50;
                if ((timeout - elapsedTime) <= 0){
                    break;
                }
            }

            if (rdcount > 0){
                rdcount = inputStream.read(buf);
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        return  rdcount;
    }

    /**
     * The compare and set happen under the lock together, and the Handler gets the state as the
     * message's what value.
     */
    private synchronized void setState(int state) {
        if (mState != state) {
            mState = state;

            // Give the new state to the Handler so the UI Activity can update
            if (mHandler != null){
                mHandler.obtainMessage(state).sendToTarget();
            }
        }
    }
}
