/*
 * Builds TSPL label commands as text and sends them over one shared BluetoothPort, and reads
 * status bytes back from it. One instance is kept in the static mPrinter; a failed openConnection
 * or any closeConnection clears it, so the next getPrinterInstance call builds a new one. A print
 * job runs SIZE, CLS, the drawing commands and then PRINT, as drawTextAndQRTSPL and PrintBitmap
 * do. Drawing methods check positions against a 384 by 384 dot area and return -2 for bad
 * arguments, while send failures come back as negative codes from sendBytesData.
 */
package com.dornetro.bluetoothprint;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class PrinterInstance {
    public  String ConndeviceAddress;					//启动时连接的设备地址
    /**
     * Static, so each new instance replaces the port that the earlier instance used.
     */
    private static BluetoothPort myPrinterPort ;
    public static PrinterInstance mPrinter ;
    /**
     * While empty, printText encodes with GBK.
     */
    private String charsetName = "";
    int paperWidthTSPL = 384;	//对应标签机384点，即48mm
    int paperHeightTSPL = 384;	//高384相当于48mm
    private PrinterInstance(BluetoothDevice device,Handler handler){
        this.ConndeviceAddress = device.getAddress();
        this.myPrinterPort = new BluetoothPort(device, handler);
    }

    private PrinterInstance(String desAddress,Handler handler){
        this.myPrinterPort = new BluetoothPort(desAddress, handler);
        ConndeviceAddress = desAddress;
    }

    public void ChangeDevice(String MacAddress){
        if (myPrinterPort != null){
            myPrinterPort.ChangeDevice(MacAddress);
        }
    }
    /**
     * Device and handler only matter on the first call or after mPrinter was cleared; later calls
     * return the existing instance unchanged.
     */
    public static synchronized PrinterInstance getPrinterInstance(BluetoothDevice device,Handler handler){
        if(mPrinter==null){
            mPrinter=new PrinterInstance(device, handler);
        }
        return mPrinter;
    }

    public static PrinterInstance getPrinterInstance(String desAddress,Handler handler){
        if(mPrinter==null){
            mPrinter=new PrinterInstance(desAddress, handler);
        }
        return mPrinter;
    }

    public boolean openConnection(){
        if (myPrinterPort == null){
            return  false;
        }

        // A failed open drops the singleton so the next getPrinterInstance call builds a fresh
        // port.
        boolean bRet = myPrinterPort.open();
        if (!bRet){
            mPrinter = null;
        }

        return bRet;
    }

    public void closeConnection() {
        if (myPrinterPort != null){
            myPrinterPort.close();
        }

        mPrinter = null;
    }

    /**
     * 发送多字节数据
     * @param data
     *            :发送的数据
     * @return
     */

    int sendBytesData(byte[] data){
        // Returns the data length on success, and -1, -2 or -3 for no port, empty data or a failed
        // write; every negative code from the port becomes -3.
        if(this.myPrinterPort == null){
            return -1;					//端口没有打开。
        }

        if(data == null || data.length == 0){
            return -2;						//格式化后的数据为空。
        }

        int sends = this.myPrinterPort.write(data);

        if (sends < 0){
            return -3;			//表示发送数据失败
        }

        return data.length;
    }

    int read(byte[] buf){
        if(this.myPrinterPort == null){
            return -1;					//端口没有打开。
        }

        if(buf == null || buf.length == 0){
            return -2;						//缓冲区为空。
        }

        return this.myPrinterPort.read(buf);
    }

    int pageSetupTSPL(int width_mm, int height_mm){
        // Sizes are in millimetres, so pageSetupTSPL(48,48) sends SIZE 48 mm,48 mm followed by
        // CRLF.
        String strCmd = "SIZE "	+ width_mm + " mm," + height_mm + " mm\r\n";
        return sendBytesData(strCmd.getBytes());
    }


    /**
     * 画文本,TSPL
     * @param x
     *            :水平方向起点位置
     * @param y
     *            :垂直方向起点位置
     * @param isBold
     * @param xMul
     *            :字体横向放大倍数 1~4
     * @param yMul
     *            :字体纵向放大倍数 1~4
     * @param rotation
     *            :旋转角度
     * @param pszString
     *            :字符文本(勿包含双引号)
     * @return
     */

    int drawTextTSPL(int x, int y, boolean isBold, int xMul,int yMul,int rotation, String pszString){
        // Negative positions, positions on or past the 384-dot edge and multipliers outside 1 to 4
        // all give -2; the text is wrapped in quotes as it is.
        if (x<0 || y<0 || xMul < 1 || yMul < 1){
            return -2;
        }

        if (x > paperWidthTSPL || y > paperHeightTSPL || x == paperWidthTSPL || y == paperHeightTSPL){
            return -2;
        }

        if (xMul > 4 || yMul > 4){
            return -2;
        }

        String font = "\"TSS24.BF2\"";
        if (isBold){
            font = "\"TSS24.BF2\"";
        }

        String strPrintCMD;
        // With x 0, y 344, multipliers 1 and rotation 0 this builds TEXT
        // 0,344,"TSS24.BF2",0,1,1,"text" ended by a newline.
        strPrintCMD =  "TEXT " + x + "," + y  + "," +   font + "," +    rotation  +   "," +  xMul  +  "," +  yMul    +  "," + "\"" + pszString + "\"" + "\n";
        return this.printText(strPrintCMD);
    }


    public void drawTextAndQRTSPL(String text, String content,int copies){
        // The 48 mm page matches the 384-dot area the checks use; the text sits near the bottom at
        // y 344 and the QR code starts at 30,10 with level M and cell width 8.
        pageSetupTSPL(48,48);
        clearCanvas();


        drawTextTSPL(0, 344, true, 1	,1,0, text);	//画文本
            draw2DBarCodeTSPL(30, 10, 1, 8, 0, content);		//画二维码

        beginPrintf(1, copies);
    }
    /**
     * 画二维条码区,TSPL
     *
     * @param x ：起点位置
     * @param errorLevel 容错等级 0~3
     * @param cellwidth  宽窄比
     * @param content 内容
     */

    int  draw2DBarCodeTSPL(int x,int y,int errorLevel,int cellwidth,int rotation,  String content){
        if (x < 0 || y < 0){
            return -2;
        }

        if (x > paperWidthTSPL || y > paperHeightTSPL || x == paperWidthTSPL || y == paperHeightTSPL){
            return -2;
        }

        // Error levels 0 to 3 map to L, M, Q and H; any other value falls back to M.
        String Code_Mode_Str = "";
        if (errorLevel == 0){
            Code_Mode_Str = "L";

        }else if(errorLevel==1){
            Code_Mode_Str = "M";

        }else if(errorLevel==2){
            Code_Mode_Str = "Q";

        }else if(errorLevel==3){

            Code_Mode_Str = "H";

        }else{
            Code_Mode_Str = "M";

        }
        String strPrintCMD;
        // For example x 30, y 10, level M, cell width 8 and rotation 0 give QRCODE
        // 30,10,M,8,A,0,"content" and a newline.
        strPrintCMD =  "QRCODE " +  x + "," + y +","+Code_Mode_Str+","+cellwidth+",A," +rotation+",\""
                + content+"\"\n" ;
        return this.printText(strPrintCMD);
    }
    public void PrintBitmap(int mWidth, int mHeight, byte[] mBitmap ,int copies){
        // The bitmap is drawn at the top-left corner in mode 1.
        pageSetupTSPL(48,48);
        clearCanvas();
        drawBitmapTSPL(0, 0, 1, mWidth, mHeight, mBitmap);
        beginPrintf(1, copies);

    }






    /**渲染位图
     * X,偏移位置
     * Y,偏移位置
     * mode bitmap mode:
     0: Overwrite 覆盖模式
     1:OR : 内容或，背景位图与标签图片内容模式或
     2:XOR : 内容或，背景位图与标签图片内容模式异或
     * imageWidth 图像宽度（点）
     * imageHeight 图像高度（点）
     * data 位图数据
     * @return 成功返回1，参数错误返回-2，发送失败返回-3
     **/
    int drawBitmapTSPL(int nPosX,int nPosY,int mode, int imageWidth,int  imageHeight,byte[] data){
        if (nPosX < 0 || nPosY < 0 || mode < 0 || mode > 2){
            return -2;
        }
        if (nPosX > paperWidthTSPL || nPosY > paperHeightTSPL || nPosX == paperWidthTSPL || nPosY == paperHeightTSPL){
            return -2;
        }

        // Width is sent in bytes of eight dots, so a 384-dot image gives 48; integer division
        // drops any leftover dots.
        int byteWidth= imageWidth/8;

        String strCMDBitmap = "BITMAP " + nPosX+ ","+nPosY+","+byteWidth+","+imageHeight+","+mode+",";
        // Header, raw bitmap bytes and a closing newline go as three writes; the first failure
        // skips the rest and gives -3.
        if (sendBytesData(strCMDBitmap.getBytes()) < 0 || sendBytesData(data) < 0 || sendBytesData("\n".getBytes()) < 0){
            return -3;
        }
        return 1;
    }


    /**
     * 开始打印
     *
     * @param sets
     *            :打印的份数 1-99999
     * @param copies
     *            :每一份的拷贝数 1-99999
     */

    public void beginPrintf(int sets,int copies){
        // For example sets 1 and copies 2 send PRINT 1,2 followed by CRLF; the send result is
        // discarded.
        String strCmd = "PRINT " + sets + "," + copies + "\r\n";
        sendBytesData(strCmd.getBytes());
    }


    public void clearCanvas(){
        String cmd = "CLS\r\n" ;
        sendBytesData(cmd.getBytes());
    }


    /**
     * 获取打印机状态
     *
     * @return :0打印机正常，<0 异常； -1：没有打开端口或读取失败 ；-6：发送数据失败
     */

    public int getPrinterStatusTSPL() {
        byte[] statusBuf = new byte[20];

        // Reads and discards any bytes already waiting so the reply below is not mixed with older
        // data.
        read(statusBuf);
        int ret = sendBytesData(new byte[] {0x1B, 0x21, 0x3F});

        // -1 means no port; a failed write (-3) is reported as -6.
        if (ret == -1) {
            return -1; // 端口没有打开。
        }

        if (ret == -3){
            return -6;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        byte[] buf = new byte[16];
        // Up to three reads follow the 100 ms pause; read does not wait, so these retries run back
        // to back.
        int iTry = 0;
        int n = -1;
        while (iTry < 3) {
            n = read(buf);
            if (n > 0) {
                break;
            }

            iTry++;
        }
        if (n <= 0) {
            return -1; // 没有打开端口、读取失败或没有收到状态
        }

        // Only the first reply byte is decoded: 0x00 gives 0, -63 gives -2, -124 leaves -1, and
        // any other value gives -3.
        ret = -1;
        if (buf[0] == 0x00) {
            ret = 0;
        } else if (buf[0] == -63) {
            ret = -2;
        } else if (buf[0] != -124) {
            ret = -3;
        }

        return ret;
    }

    /**
     * 打印文本
     *
     * @param pszString
     *            :文本
     * @return
     */

    public int printText(String pszString) {
        byte[] data = null;

        try {
            // With charsetName still the empty literal, GBK is used; if encoding throws, the
            // platform default charset is used instead.
            if (charsetName != ""){
                data = pszString.getBytes(charsetName);
            }
            else{
                data = pszString.getBytes("GBK");
            }
        } catch (Exception e) {
            data = pszString.getBytes();
        }

        return sendBytesData(data);
    }

    public void initPrinter() {
        sendBytesData(new byte[] {0x1B, 0x40});
    }

    /******************************************** 标签机 *****************************************************/
    /**
     * 标签机专用
     *
     * @return
     */
    public boolean isPaperOut() {
        return getCurrentStatus() == -2;
    }

    /**
     * 标签机专用
     */
    public boolean isPaperWillOut() {
        return getCurrentStatus() == -3;
    }


    /**
     * Sends the paper query five times 50 ms apart, then polls up to ten reads with 100 ms pauses
     * after empty ones, keeping the last non-zero byte of a reply. The paper bits give -2 or -3;
     * otherwise the same cycle with the second query gives -4 when bit 0x04 is set and 0 when not.
     * -1 means nothing was read.
     */
    public int getCurrentStatus() {
        int ret = -1;
        byte[] buf = new byte[16];
        int n = -1;
        int iTry = 0;

        for(int i = 0; i < 5; i ++){
            sendBytesData(new byte[] {0x10, 0x04, 0x04});		//查询纸张状态
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        while(iTry < 10){
            buf = new byte[16];
            n = read(buf);
            // A reply of several bytes ends the polling; a single non-zero byte also stops it,
            // while a single zero byte keeps polling without a pause.
            if (n > 1 && n < 0xffff){
                for(int i = 0; i < n; i ++){
                    if (buf[i] != 0x00){
                        ret = buf[i];
                    }
                }

                break;
            }else{
                if (n == 1){
                    ret = buf[0];
                    if (ret != 0x00){
                        break;
                    }
                }
                else {
                    if (n == 0xffff){
                        return -1;
                    }

                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            iTry++;
        }

        if (n <= 0){
            return -1;
        }

        // The masks are tested in order, so a byte with both groups set, such as 0x6c, reports -2.
        if ((ret & 0x60) == 0x60) {// NO paper
            return -2;
        }

        if ((ret & 0x0c) == 0x0c) {// WILL NO PAPER
            return -3;
        }

        for(int i = 0; i < 5; i ++){
            sendBytesData(new byte[] {0x10, 0x04, 0x02});		//查询脱机状态(纸仓盖)
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        iTry = 0;
        while(iTry < 10){
            buf = new byte[16];
            n = read(buf);
            if (n > 1 && n < 0xffff){
                for(int i = 0; i < n; i ++){
                    if (buf[i] != 0x00){
                        ret = buf[i];
                    }
                }
                break;
            }else{
                if (n == 1){
                    ret = buf[0];
                    if (ret != 0x00){
                        break;
                    }
                }
                else {
                    if (n == 0xffff){
                        return -1;
                    }

                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            iTry++;
        }

        if (n <= 0){
            return -1;
        }
        if ((ret & 0x04) == 0x04){
            return -4;
        }

        return 0; // Ready
    }

}
