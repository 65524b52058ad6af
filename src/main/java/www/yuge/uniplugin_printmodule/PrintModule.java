/*
 * Lets the uni-app JavaScript layer drive a Bluetooth printer by MAC address. Each annotated
 * method builds a byte payload and sends it in a single write. Most payloads come from PrintUtils:
 * text via getStrToBytes, images via getImgToByte, getImgToByte2 or getImgToByteArray, and labels
 * via LabelFormat. The pieces are joined with byteMerger, so their order in the merge is their
 * order on paper. The printBar methods instead assemble CPCL command text inline and encode it as
 * GBK. The socket and stream fields are the only state carried from one call to the next, and
 * close() is the single place that releases them.
 */
package www.yuge.uniplugin_printmodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each print method closes the previous socket, opens a new RFCOMM socket to the given MAC address,
 * writes one byte array and flushes. The socket stays open until close() or the next print call.
 * Every method runs on the JS thread, not the UI thread. Exceptions are only printed, so callers
 * get no failure signal except from printForLabelFormat.
 */
public class PrintModule extends UniModule{

    public Bitmap bitmap;

    /**
     * Holds only the socket from the latest print call. Each call closes the previous one before
     * replacing it, so at most one is open and close() reaches it.
     */
    BluetoothSocket bluetoothSocket;

    /**
     * Taken from the current bluetoothSocket after each connect, and closed by close() before the
     * socket itself.
     */
    OutputStream outputStream;

    OutputStreamWriter writer;

    String resultStr = "";

    boolean isOk = false;

    String ex = "";

    // 蓝牙串口服务 (SPP) UUID
    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Sends one image: jUrl, isOnline and printType go straight to PrintUtils.getImgToByte. A null
     * result, like any connect or write failure, lands in the catch and is only printed.
     */
    @UniJSMethod(uiThread = false)
    public void drawPrint(String mac, String printType, String isOnline , String jUrl){

        // getRemoteDevice sits outside the try, so a malformed MAC address throws
        // IllegalArgumentException to the JS caller instead of being printed. The same holds in
        // every print method here.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            // Closing with zero delay releases the previous call's stream and socket before these
            // fields are overwritten. Without this call the old connection would stay open with no
            // field left pointing at it.
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            // A freshly created socket is not connected, so connect() runs. It blocks the JS
            // thread until the link is up, or throws IOException, which the catch prints, and then
            // nothing is written.
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();

            // PrintUtils takes isOnline before printType, the reverse of this method's
            // parameter order.
            byte[] bytes = PrintUtils.getImgToByte(jUrl,isOnline,printType);
            outputStream.write(bytes, 0, bytes.length);
            // The socket stays open after the flush; only the next print call or close() shuts it.
            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends text and then one image in a single write. byteMerger puts its first argument first,
     * so txt is printed above the picture.
     */
    @UniJSMethod(uiThread = false)
    public void printImgAndText(String mac, String printType, String isOnline , String jUrl,String txt){

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();

            byte[] bytes = PrintUtils.byteMerger(PrintUtils.getStrToBytes(txt,printType),PrintUtils.getImgToByte(jUrl,isOnline,printType));
            outputStream.write(bytes);
            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends txt followed by zero, one or several images, chosen by the length of isOnline. jUrl is
     * indexed in step with isOnline, so it needs at least as many entries. Otherwise the index
     * error is caught after connecting, and nothing is written.
     */
    @UniJSMethod(uiThread = false)
    public void androidPrint(String mac, String printType, String[] isOnline , String[] jUrl, String txt,String paperSize){

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();

            byte[] strToBytes = PrintUtils.getStrToBytes(txt,printType);
            // A null or empty isOnline sends the text alone, with jUrl and paperSize ignored.
            if (isOnline!=null&&isOnline.length>0){
                if (isOnline.length>1){
                    byte[] imgList;
                    // With paperSize "58", only entries 0 and 1 are used: given three URLs, the
                    // third is dropped. Any other paperSize, including null, goes to
                    // getImgToByteArray with the whole arrays.
                    if (("58").equals(paperSize)){
                        imgList = PrintUtils.byteMerger(PrintUtils.getImgToByte(jUrl[0], isOnline[0], printType),PrintUtils.getImgToByte(jUrl[1], isOnline[1], printType));
                    } else {
                        imgList = PrintUtils.getImgToByteArray(jUrl,isOnline,printType);
                    }
                    byte[] data = PrintUtils.byteMerger(strToBytes, imgList);
                    outputStream.write(data);
                } else {
                    // Exactly one flag: the text plus the image from jUrl[0].
                    byte[] data = PrintUtils.byteMerger(strToBytes,PrintUtils.getImgToByte(jUrl[0], isOnline[0], printType));
                    outputStream.write(data);
                }
            } else {
                outputStream.write(strToBytes);
            }

            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印标签
     */
    @UniJSMethod(uiThread = false)
    public JSONObject printForLabelFormat(String mac, String[] text, String isOnline, String printType){
        // The returned object records how far the call got. A clean run returns labelFormat, send
        // (the built label bytes) and write set to true. A failed connect returns only Exception,
        // holding the caught exception object.
        JSONObject jsonObject = new JSONObject();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();
            // Set once the stream is open and never changed afterwards. Its presence, not its
            // value, shows the connection was made.
            jsonObject.put("labelFormat","ERROR");
            byte[] data  = PrintUtils.LabelFormat(text);
            jsonObject.put("send",data);
            outputStream.write(data);
            jsonObject.put("write",true);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Keys put before the failure remain. For example, a failed write returns labelFormat
            // and send together with Exception, but no write key.
            jsonObject.put("Exception",e);
        }
        return jsonObject;
    }

    /**
     * 打印标签
     */
    @UniJSMethod(uiThread = false)
    public void printImg(String mac){

        // Sends a fixed two-entry URL list with source flags "A" and "B" in "CPCL" mode; mac is the
        // only caller input.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);

        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();
            // Both lists are filled in the same order and hold two entries each. The first URL
            // pairs with flag "A" and the second with "B" when handed to getImgToByte2.
            List<String> urlList = new ArrayList<>();
            urlList.add("http://images.example/image/jpeg/1611136273942.png?Expires=1926496274&OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Signature=YOUR_SIGNATURE");
            urlList.add("http://test.vendor.example/phoneViewIndex.html?a=YH0003&b=YH0020&c=56ecbcab-faf0-45b4-b950-4ce832ee2b22&d=DXD20221008095008630");
            List<String> isOnline = new ArrayList<>();
            isOnline.add("A");
            isOnline.add("B");
            byte[] bytes = PrintUtils.getImgToByte2(urlList,isOnline,"CPCL");
            outputStream.write(bytes, 0, bytes.length);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印标签
     */
    @UniJSMethod(uiThread = false)
    public void printImg2(String mac){

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();
            // The fixed receipt text is encoded for CPCL first. It is then merged ahead of the
            // same two fixed images printImg sends, so both go out in one write.
            byte[] strToBytes = PrintUtils.getStrToBytes("     333儿童团           \n" +
                    "********************************\n" +
                    "   单号：XSD20221011093017895   \n" +
                    "            断桥残雪            \n" +
                    "*********还货单(已审核)*********\n" +
                    "1. 伊利奶 (1*12)  (000)\n" +
                    "12袋\n" +
                    "62元/件                     62元\n" +
                    "小单位条码：1325345234\n" +
                    "PRINTQR小:1325345234\n" +
                    "建议零售价：0元/件0元/袋 重量：0\n                     保质期：0天\n" +
                    "备注：000还货\n" +
                    "余货数量：0件0袋\n" +
                    "--------------------------------\n" +
                    "2. 鲁香园紫薯花生 (1*4*5斤)  (哇哈哈订货会)\n" +
                    "20斤\n" +
                    "39元/箱                     39元\n" +
                    "大单位条码：23423423\n" +
                    "PRINTQR大:23423423\n" +
                    "中单位条码：54554\n" +
                    "PRINTQR中:54554\n" +
                    "小单位条码：6901028169639\n" +
                    "PRINTQR小:6901028169639\n" +
                    "建议零售价：15.75元/箱3.9375元/包0.7875元/斤重量：12\n                     保质期：1年\n" +
                    "备注：哇哈哈订货会还货\n" +
                    "余货数量：12箱0包0斤\n" +
                    "--------------------------------\n" +
                    "退货总价：101        折扣金额：0\n" +
                    "新增预收：0          冲抵欠款：0\n" +
                    "抵扣退货金额：0\n" +
                    "交易账户：\n" +
                    "来源单号：\n" +
                    "总数量：2整0零\n" +
                    "总重量：12KG重量均价：8.4167元/KG\n" +
                    "监督人：张三监督电话：13800000000\n" +
                    "业务电话：    签收人：__________\n" +
                    "单据时间：2022-10-11 09:31:27\n" +
                    "打印时间：2022-10-11 09:55:24\n" +
                    "整单备注：还货【伊利奶】等\n" +
                    "********************************\n" +
                    "本店出品，必属精品，绝不欠账", "CPCL");
            List<String> urlList = new ArrayList<>();
            urlList.add("http://images.example/image/jpeg/1611136273942.png?Expires=1926496274&OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Signature=YOUR_SIGNATURE");
            urlList.add("http://test.vendor.example/phoneViewIndex.html?a=YH0003&b=YH0020&c=56ecbcab-faf0-45b4-b950-4ce832ee2b22&d=DXD20221008095008630");
            List<String> isOnline = new ArrayList<>();
            isOnline.add("A");
            isOnline.add("B");
            byte[] bytes = PrintUtils.byteMerger(strToBytes,PrintUtils.getImgToByte2(urlList,isOnline,"CPCL"));
            outputStream.write(bytes);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭蓝牙链接，关闭输出流
     * @param interval 关闭前等待的毫秒数
     */
    @UniJSMethod(uiThread = false)
    public void close(long interval) {
        // interval is slept on the calling thread, here the JS thread. A negative interval makes
        // Thread.sleep throw IllegalArgumentException, which is caught, so nothing is closed.
        try {
            Thread.sleep(interval);
            // Closes the writer first, then the stream, then the socket. Any exception stops the
            // sequence, so a failure while closing the stream leaves the socket open. The fields
            // are not cleared, so a later close() reaches the same objects again.
            if (writer != null) {
                writer.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a CPCL form as text: a header line, CENTER, two TEXT lines carrying text[0] and
     * text[1], a BT line, a BARCODE 128 line carrying text[2], then FORM and PRINT. text needs at
     * least three entries; a shorter array throws before anything is written.
     */
    @UniJSMethod(uiThread = false)
    public void printBar(String mac, String[] text){
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();
            StringBuffer buf = new StringBuffer();
            buf.append("! 0 200 200 210 1\r\n");
            buf.append("CENTER\r\n");
            buf.append("TEXT" + " " + "4" + " " + "0" + " " + "0" + " " + "50" + " "
                    + text[0]);
            buf.append("\r\n");
            buf.append("TEXT" + " " + "7" + " " + "0" + " " + "0" + " " + "100" + " "
                    + text[1]);
            buf.append("\r\n");
            buf.append("BT" + " " + "7" + " " + "0" + " " + "5" + "\r\n");
            buf.append("BARCODE 128 2 1 50 0 130 " + text[2]);
            buf.append("\r\n");
            buf.append("\r\n");
            buf.append("FORM\r\n");
            buf.append("PRINT\r\n");
            buf.append("\r\n");
            byte[] bytes;
            try {
                // GBK encodes each Chinese character in two bytes. If the runtime lacks GBK, the
                // platform default charset is used instead, and non-ASCII characters then come out
                // as different bytes.
                bytes = buf.toString().getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                bytes = buf.toString().getBytes();
            }
            outputStream.write(bytes);
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the same header and footer as printBar, but sends only the first TEXT line, without
     * CENTER or a barcode. Only text[0] is read, so a one-entry array is enough.
     */
    @UniJSMethod(uiThread = false)
    public void printBar1(String mac, String[] text){
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();
            StringBuffer buf = new StringBuffer();
            buf.append("! 0 200 200 210 1\r\n");
            buf.append("TEXT" + " " + "4" + " " + "0" + " " + "0" + " " + "50" + " "
                    + text[0]);
            buf.append("\r\n");
            buf.append("FORM\r\n");
            buf.append("PRINT\r\n");
            buf.append("\r\n");
            byte[] bytes;
            try {
                bytes = buf.toString().getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                bytes = buf.toString().getBytes();
            }
            outputStream.write(bytes);
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends only a centred barcode. text[2] is the only entry read, yet the array still needs
     * three entries, for example {"", "", "12345"}.
     */
    @UniJSMethod(uiThread = false)
    public void printBar2(String mac, String[] text){
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();
            StringBuffer buf = new StringBuffer();
            buf.append("! 0 200 200 210 1\r\n");
            buf.append("CENTER\r\n");
            buf.append("BARCODE 128 2 1 50 0 130 " + text[2]);
            buf.append("\r\n");
            buf.append("\r\n");
            buf.append("FORM\r\n");
            buf.append("PRINT\r\n");
            buf.append("\r\n");
            byte[] bytes;
            try {
                bytes = buf.toString().getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                bytes = buf.toString().getBytes();
            }
            outputStream.write(bytes);
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Like printBar2, but adds the BT line before BARCODE and leaves out CENTER. Only text[2] is
     * read.
     */
    @UniJSMethod(uiThread = false)
    public void printBar3(String mac, String[] text){
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();
            StringBuffer buf = new StringBuffer();
            buf.append("! 0 200 200 210 1\r\n");
            buf.append("BT" + " " + "7" + " " + "0" + " " + "5" + "\r\n");
            buf.append("BARCODE 128 2 1 50 0 130 " + text[2]);
            buf.append("\r\n");
            buf.append("\r\n");
            buf.append("FORM\r\n");
            buf.append("PRINT\r\n");
            buf.append("\r\n");
            byte[] bytes;
            try {
                bytes = buf.toString().getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                bytes = buf.toString().getBytes();
            }
            outputStream.write(bytes);
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Puts both CENTER and the BT line ahead of the barcode; again only text[2] is read, so text
     * needs three entries.
     */
    @UniJSMethod(uiThread = false)
    public void printBar4(String mac, String[] text){
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            outputStream = bluetoothSocket.getOutputStream();
            StringBuffer buf = new StringBuffer();
            buf.append("! 0 200 200 210 1\r\n");
            buf.append("CENTER\r\n");
            buf.append("BT" + " " + "7" + " " + "0" + " " + "5" + "\r\n");
            buf.append("BARCODE 128 2 1 50 0 130 " + text[2]);
            buf.append("\r\n");
            buf.append("\r\n");
            buf.append("FORM\r\n");
            buf.append("PRINT\r\n");
            buf.append("\r\n");
            byte[] bytes;
            try {
                bytes = buf.toString().getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                bytes = buf.toString().getBytes();
            }
            outputStream.write(bytes);
            outputStream.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 打印标签
     */
    @UniJSMethod(uiThread = false)
    public void printForLabelFormatList(String mac, String[][] texts){
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        try {
            close(0);
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            if (!bluetoothSocket.isConnected()){
                bluetoothSocket.connect();
            }
            // Labels build up from an empty array in input order. An empty texts writes zero bytes
            // after connecting, and a null texts throws at the loop guard and is caught.
            byte[] data = new byte[0];
            outputStream = bluetoothSocket.getOutputStream();
            for (int j = 0; j < texts.length; j++) {
                byte[] datas  = PrintUtils.LabelFormat(texts[j]);
                data = PrintUtils.byteMerger(data, datas);
            }
            // All labels go out in one write. If any LabelFormat call throws, none of them is
            // sent.
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }



}
