/*
 * Drives the Bluetooth print plug-in through the same static entry points the game calls.
 * UnityHostExample.playPrinter plays a printer on Robolectric's RFCOMM socket: the printer answers
 * status queries with chosen bytes and copies everything written to it into received. The results
 * the plug-in reports back are read from UnityPlayer's log through game(), and the printed output
 * through sent(). PrinterInstance.mPrinter is static and outlives a test, so tearDown closes it.
 * Before a new printer is played, reconnect clears both the Bluetooth device state and received.
 */
package com.dornetro.bluetoothprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dornetro.example.UnityHostExample;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Jobs 12 to 17: the printer as the game reaches it; Robolectric's Bluetooth socket stands in for the printer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {
    private static final String ADDRESS = UnityHostExample.PRINTER_ADDRESS;
    private static final UUID SPP = UnityHostExample.SPP;
    /**
     * Collects every byte the plug-in sends to the played printer; JUnit builds a fresh test
     * instance per test, and reconnect also empties it mid-test.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // Grants both Bluetooth permissions on the application, so calls that check them find them
        // granted.
        shadowOf((Application) unity.getApplicationContext()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Replies go to this object name, which is why game() matches on "Printer ".
        Utils.UnityGameObjectName = "Printer";
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void tearDown() {
        // mPrinter is static, so an open link would otherwise carry into the next test.
        if (PrinterInstance.mPrinter != null) PrinterInstance.mPrinter.closeConnection();
    }

    /**
     * Returns, in order, the payloads of the logged messages sent to object Printer with this
     * method; for example "Printer ConnPrinterResult true" gives "true".
     */
    private List<String> game(String method) {
        List<String> out = new ArrayList<>();
        for (String msg : UnityHostExample.gameMessages()) {
            String prefix = "Printer " + method + " ";
            if (msg.startsWith(prefix)) out.add(msg.substring(prefix.length()));
        }
        return out;
    }

    /** Connects, as the game does, to a printer that answers the status queries with these bytes. */
    private PrinterInstance connectTo(int paper, int offline, int tspl) throws Exception {
        // Plays the printer on the socket for ADDRESS before connecting, so openConnection finds
        // it; paper, offline and tspl are the answers, and a tspl of -1 is used for no answer.
        UnityHostExample.playPrinter(adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP),
                received, paper, offline, tspl);
        assertTrue(PrinterInstance.getPrinterInstance(ADDRESS, null).openConnection());
        // Relies on getPrinterInstance having stored the instance in the static mPrinter.
        return PrinterInstance.mPrinter;
    }

    private String sent() throws Exception {
        // Waits a fixed 200 ms so that output still on its way can arrive, then decodes it as GBK
        // while holding the lock on received.
        Thread.sleep(200);
        synchronized (received) { return received.toString("GBK"); }
    }

    @Test
    public void connectReportsResultAndState() throws Exception {
        BluetoothPrint.ConnPrinter(ADDRESS);
        // Polls up to 50 times at 50 ms, 2.5 s in all, for the result, then idles the main looper
        // so that work posted there, such as the state message, runs before the checks.
        for (int i = 0; i < 50 && game("ConnPrinterResult").isEmpty(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true"), game("ConnPrinterResult"));
        assertEquals(List.of("101"), game("BlueConnStateResult"));
    }

    @Test
    public void failedConnectionReportsFalseAnd102() throws Exception {
        // A socket closed in advance, with no printer played on it, is the failing case here.
        adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP).close();
        BluetoothPrint.ConnPrinter(ADDRESS);
        // Allows twice the wait of the success case, 5 s, for the failure to be reported.
        for (int i = 0; i < 100 && game("ConnPrinterResult").isEmpty(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("false"), game("ConnPrinterResult"));
        assertEquals(List.of("102"), game("BlueConnStateResult"));
        assertEquals(null, PrinterInstance.mPrinter);
    }

    @Test
    public void textAndQrLabel() throws Exception {
        // The last argument, 2, comes out as the copy count in PRINT 1,2.
        connectTo(0x12, 0x12, 0).drawTextAndQRTSPL("配转宝", "https://example.com/1", 2);
        assertEquals("SIZE 48 mm,48 mm\r\nCLS\r\n"
                + "TEXT 0,344,\"TSS24.BF2\",0,1,1,\"配转宝\"\n"
                + "QRCODE 30,10,M,8,A,0,\"https://example.com/1\"\n"
                + "PRINT 1,2\r\n", sent());
    }

    @Test
    public void bitmapLabel() throws Exception {
        // A width of 16 dots packs into 16 / 8 = 2 bytes per row, and the height is 2 rows, so the
        // 4 data bytes fill BITMAP 0,0,2,2; the 3 becomes PRINT 1,3.
        connectTo(0x12, 0x12, 0).PrintBitmap(16, 2, new byte[] {'a', 'b', 'c', 'd'}, 3);
        assertEquals("SIZE 48 mm,48 mm\r\nCLS\r\nBITMAP 0,0,2,2,1,abcd\nPRINT 1,3\r\n", sent());
    }

    @Test
    public void rawTextInGbkAndReset() throws Exception {
        PrinterInstance p = connectTo(0x12, 0x12, 0);
        p.initPrinter();
        // GBK takes two bytes per Chinese character, so 2 × 2 + 1 for the newline gives the 5
        // bytes written, after the ESC @ from initPrinter.
        assertEquals(5, p.printText("中文\n"));
        assertEquals("\u001B@中文\n", sent());
    }

    @Test
    public void drawingOutsideTheLabelIsRefused() throws Exception {
        PrinterInstance p = connectTo(0x12, 0x12, 0);
        // An x of 384 or a y of 400 on this label is expected to return -2 before anything is
        // sent, so received stays empty.
        assertEquals(-2, p.drawTextTSPL(384, 0, false, 1, 1, 0, "x"));
        assertEquals(-2, p.draw2DBarCodeTSPL(0, 400, 1, 8, 0, "x"));
        assertEquals("", sent());
    }

    @Test
    public void statusDecoding() throws Exception {
        // Paper and offline answers of 0x12 with a tspl answer of 0 read as ready, 0; an offline
        // answer of 0x16 reads as -4, a paper answer of 0x72 as paper out, and 0x1E as paper
        // nearly out.
        assertEquals(0, connectTo(0x12, 0x12, 0x00).getCurrentStatus());
        assertEquals(0, PrinterInstance.mPrinter.getPrinterStatusTSPL());
        assertEquals(-4, reconnect(0x12, 0x16).getCurrentStatus());
        assertTrue(reconnect(0x72, 0x12).isPaperOut());
        assertTrue(reconnect(0x1E, 0x12).isPaperWillOut());

        // No answer to ESC ! ?, then a dropped link: a failure, not "ready" or "paper out".
        PrinterInstance silent = reconnect(0x12, 0x12, -1);
        assertEquals(-1, silent.getPrinterStatusTSPL());
        silent.closeConnection();
        // After closeConnection the status query also fails with -1.
        assertEquals(-1, silent.getCurrentStatus());
    }

    private PrinterInstance reconnect(int paper, int offline) throws Exception {
        return reconnect(paper, offline, 0);
    }

    private PrinterInstance reconnect(int paper, int offline, int tspl) throws Exception {
        PrinterInstance.mPrinter.closeConnection();
        // Clears Robolectric's shared Bluetooth device state before a new printer is played on the
        // same address, and received is emptied so that sent() shows only the new connection's
        // output.
        ShadowBluetoothDevice.reset();
        received.reset();
        return connectTo(paper, offline, tspl);
    }

    @Test
    public void heldPrinterReconnectsAndPrints() throws Exception {
        PrinterInstance p = connectTo(0x12, 0x12, 0);
        p.closeConnection();
        ShadowBluetoothDevice.reset();
        UnityHostExample.playPrinter(adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP), received, 0x12, 0x12, 0);
        // The same PrinterInstance is reopened after its link was closed, against a newly played
        // printer.
        assertTrue(p.openConnection());
        p.PrintBitmap(8, 1, new byte[] {'a'}, 1);
        // A width of 8 gives 1 byte per row, so one data byte fills BITMAP 0,0,1,1.
        assertEquals("SIZE 48 mm,48 mm\r\nCLS\r\nBITMAP 0,0,1,1,1,a\nPRINT 1,1\r\n", sent());
    }

    @Test
    public void timedReadFillsTheCallersBuffer() throws Exception {
        BluetoothPort port = new BluetoothPort(ADDRESS, null);
        byte[] buf = new byte[4];
        // Reading from a port that was never opened returns -1.
        assertEquals(-1, port.read(100, buf));
        UnityHostExample.playPrinter(adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SPP), received, 0x12, 0x16, 0);
        assertTrue(port.open());
        port.write(new byte[] {0x10, 0x04, 0x02});
        // The played printer answers this query with its offline byte, so exactly one byte, 0x16,
        // lands in the caller's buffer.
        assertEquals(1, port.read(1000, buf));
        assertEquals(0x16, buf[0]);
        port.close();
    }

    @Test
    public void bondedAndFoundPrintersGoToTheGame() throws Exception {
        BluetoothDevice bonded = adapter.getRemoteDevice(ADDRESS);
        shadowOf(bonded).setName("Label printer");
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        BluetoothPrint.GetBlueLists();
        // Bonded devices come back as one JSON array of name and address objects.
        assertEquals(List.of("[{\"name\":\"Label printer\",\"address\":\"" + ADDRESS + "\"}]"), game("GetBlueLists"));

        BluetoothPrint.SeachBlue();
        BluetoothDevice found = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // A found device is announced through the ACTION_FOUND broadcast after SeachBlue; idling
        // the main looper delivers it, and the payload is expected to carry only the address.
        UnityPlayer.currentActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("{\"address\":\"AA:BB:CC:DD:EE:FF\"}"), game("SeachBlueResult"));
    }

    @Test
    public void messagesAndHex() {
        Utils.UnityMessage("a");
        Utils.UnityUguiNoticeBox("b");
        Utils.UnityMessageBox("c");
        assertEquals(List.of("a", "b", "c"), List.of(game("Message").get(0), game("NoticeBox").get(0), game("MessageBox").get(0)));
        // Only the first 3 bytes are converted, each as two lowercase hex digits and a space; 0xFF
        // prints as ff rather than sign-extended, and the trailing 7 is left out.
        assertEquals("1b 0a ff ", Utils.bytesToHexString(new byte[] {0x1B, 0x0A, (byte) 0xFF, 7}, 3));
    }
}
