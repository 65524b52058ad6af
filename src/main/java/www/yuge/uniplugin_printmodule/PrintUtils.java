/*
 * Converts bitmaps, QR codes, barcodes and marked-up text into command bytes or strings for
 * receipt and label printers, in two dialects: ESC/POS raster and bit-image commands, and CPCL
 * label commands. Images come from a URL fetched over HTTP, from ZXing QR or CODE_128 matrices, or
 * from a caller's Bitmap. Every image path reduces each pixel to one bit with a brightness
 * threshold and packs the bits eight to a byte. decodeBitmapToDataList builds raster slices as hex
 * strings before turning them into bytes, draw2PxPointNew emits 24-dot bands, and the
 * printImageCPCL methods emit hex EG graphics inside a CPCL label. Text is encoded as GBK with a
 * platform-charset fallback, and many failures return GBK error text instead of throwing.
 */
package www.yuge.uniplugin_printmodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class PrintUtils {

    /**
     * Largest slice height in dots that decodeBitmapToDataList accepts. The height is written as a
     * two-hex-digit low byte, so 255 is the ceiling, and any out-of-range request falls back to
     * it.
     */
    public static final int HEIGHT_PARTING_DEFAULT = 255;

    /**
     * Upper-case hex digits; the index of a character here is its nibble value, which charToByte
     * and binaryStrToHexString both rely on.
     */
    private static String hexStr = "0123456789ABCDEF";
    /**
     * Entry i is the four-character binary spelling of i, so the index of a matching nibble string
     * is also its index into hexStr.
     */
    private static String[] binaryArray = {"0000", "0001", "0010", "0011",
            "0100", "0101", "0110", "0111",
            "1000", "1001", "1010", "1011",
            "1100", "1101", "1110", "1111"};

    /**
     * @param data Bitmap to print
     * @param nHeightParting Height of each slice
     * @return Image data of 8-bit binary number
     */
    //按 Height 为nHeightParting,分解图片，默认为 HEIGHT_PARTING_DEFAULT,
    //如果图片的实际 Height 小于 nHeightParting，则直接打印
    //否则分多次打印
    public static byte[] decodeBitmap(Bitmap data, int nHeightParting)
    {
        // Flattens the slice list in order: each slice's GS v 0 header bytes, then its row bytes.
        // The result is iterated directly, so the bitmap must be one that decodeBitmapToDataList
        // accepts; it returns null for a null or zero-sized bitmap.
        ArrayList<byte[]> data_list = decodeBitmapToDataList(data,nHeightParting);
        byte[] data_printImage = null;
        int nLength = 0;
        for (byte[] element:data_list)
        {
            nLength += element.length;
        }

        // The first pass sums the lengths so the output is allocated once; the second pass copies
        // each chunk at the running offset nPos.
        data_printImage = new byte[nLength];

        int nPos = 0;
        for (byte[] element:data_list) {
            System.arraycopy(element, 0, data_printImage, nPos, element.length);
            nPos += element.length;
        }

        return data_printImage;
    }
    //简单产生一个 label 打印出来
    //需要打印机支持CPCL语句
    public static byte[] LabelFormat(String[] text) {
        // Builds a fixed CPCL label with text[0] and text[1] as centred text and text[2] as a Code
        // 128 barcode, so text needs at least three entries. Each command ends in CRLF, and FORM
        // then PRINT close the label.
        StringBuffer sb = new StringBuffer();
        sb.append("! 0 200 200 210 1\r\n");
        sb.append("CENTER\r\n");
        sb.append("TEXT 4 0 0 50 "+text[0]);
        sb.append("\r\n");
        sb.append("TEXT 7 0 0 100 "+text[1]);
        sb.append("\r\n");
        sb.append("BT 7 0 5\r\n");
        sb.append("BARCODE 128 2 1 50 0 130 "+text[2]);
        sb.append("\r\n");
        sb.append("FORM\r\n");
        sb.append("PRINT\r\n");
        byte[] data;
        try {
            // GBK is the printer text encoding used throughout this class; the platform default
            // charset is used only when GBK is unavailable.
            data = sb.toString().getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            data = sb.toString().getBytes();
        }
        return data;
    }
    /**
     * Change ArrayList<byte[]> to byte[]
     * @param lstBytes ArrayList<byte[]> byte
     * @return byte[]
     */
    public static byte[] arrayByteToByte(ArrayList<byte[]> lstBytes)
    {
        // Same two-pass concatenation as decodeBitmap. An empty list gives an empty array.
        byte[] data_print = null;
        int nLength = 0;
        for (byte[] element:lstBytes)
        {
            nLength += element.length;
        }

        data_print = new byte[nLength];

        int nPos = 0;
        for (byte[] element:lstBytes) {
            System.arraycopy(element, 0, data_print, nPos, element.length);
            nPos += element.length;
        }
        return data_print;
    }
    /**
     * Image split to ArrayList<byte[]>
     * @param data Picture to print
     * @param nHeightParting Height of each slice
     * @return Images of an 8-bit binary byte []
     */
    //按 Height 为nHeightParting,分解图片，默认为 HEIGHT_PARTING_DEFAULT,
    //如果图片的实际 Height 小于 nHeightParting，则直接打印
    //否则分多次打印
    public static ArrayList<byte[]> decodeBitmapToDataList(Bitmap data, int nHeightParting) {

        // Out-of-range slice heights are clamped, not rejected: both 0 and 300 become 255.
        if (nHeightParting <= 0 || nHeightParting > HEIGHT_PARTING_DEFAULT) {
            nHeightParting = HEIGHT_PARTING_DEFAULT;
        }

        // A missing or zero-sized bitmap returns null, not an empty list.
        if (data == null)
            return null;

        int width = data.getWidth();
        int height = data.getHeight();

        if(width<=0||height<=0)
            return null;


        //Pre-zoom image is too large
        if(width > 255*8)
        {
            // A raster row can describe at most 255 bytes, which is 2040 dots, so a wider image is
            // scaled uniformly down to 2040 wide and decoded recursively. Example: 4080×1000 gives
            // scale 0.5 and a 2040×500 bitmap.
            float scale = 255*8 / (float)width;
            Matrix matrix = new Matrix();

            matrix.postScale(scale, scale);
            Bitmap bmpNew;
            try {
                // Running out of memory while scaling returns null instead of propagating the
                // error.
                bmpNew = Bitmap.createBitmap(data, 0, 0, width, height, matrix, true);
            }catch (OutOfMemoryError error){
                return null;
            }
            ArrayList<byte[]> list = decodeBitmapToDataList(bmpNew,nHeightParting);
            // The scaled copy is created here, so it is recycled here once its bytes are built;
            // the caller's bitmap is not recycled.
            bmpNew.recycle();
            return list;
        }

        // Bytes per row, rounded up: a width of 100 needs 12 full bytes plus 1 byte for the last 4
        // dots, 13 in total.
        int nBytesPerLine = width/8;
        if(width % 8 !=0)
            ++nBytesPerLine;
        //Xl,Xh
        String strXlXh = Integer.toHexString(nBytesPerLine);
        // xL/xH as hex text: the byte count becomes a two-digit low byte followed by a 00 high
        // byte, e.g. 13 → "0d" → "0d00". Pre-scaling keeps rows at 255 bytes or fewer, so the null
        // branch is not reached from this method.
        if(strXlXh.length() > 2)
            return null;
        else if(strXlXh.length() == 1)
            strXlXh = "0" + strXlXh;
        strXlXh = strXlXh +"00";

        // Zero bits are appended to each row so its length is a multiple of 8; a width of 100
        // needs 4 of them. A zero bit is white.
        String strAddBytes = "";
        if(width % 8 > 0)
        {
            int add = 8-(width%8);
            for(int i=0; i<add; ++i)
                strAddBytes += "0";
        }

        ArrayList<String> strList = new ArrayList<>();

        // Number of slices, rounded up. Example: a height of 600 with slices of 255 gives 3 slices
        // of 255, 255 and 90 rows.
        int nLines = height/nHeightParting;
        if(height%nHeightParting != 0)
            ++nLines;

        for(int num=0; num<nLines; ++num)
        {
            int nDataCurrent;
            // Only the last slice can be shorter, and it holds the remainder rows.
            if(num==nLines-1 && height%nHeightParting != 0)
                nDataCurrent = height%nHeightParting;
            else
                nDataCurrent = nHeightParting;

            // yL/yH for this slice, encoded the same way as xL/xH: 90 rows → "5a00". After the
            // clamp above, nDataCurrent is at most 255.
            String strYlYh = Integer.toHexString(nDataCurrent);
            if(strYlYh.length() > 2)
                return null;
            else if(strYlYh.length() == 1)
                strYlYh = "0" + strYlYh;

            strYlYh = strYlYh +"00";

            // GS v 0 in mode 0, followed by xL xH yL yH. This header string becomes its own byte[]
            // entry, placed ahead of the slice's rows.
            String strCmd = "1D763000" + strXlXh + strYlYh;
            strList.add(strCmd);


            // Each entry is one row written as '0'/'1' characters, one per dot plus the padding.
            ArrayList<String> strList32Bytes = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            for(int heightPos=0; heightPos<nDataCurrent; ++heightPos) {
                // The builder is reused for every row and for the hex pass below, so it is emptied
                // before each use.
                sb.delete(0, sb.length());

                for (int widthPos = 0; widthPos < width; ++widthPos) {
                    //Get Pixels
                    int Pixel = data.getPixel(widthPos, num*nHeightParting + heightPos);
                    int r;
                    int g;
                    int b;
                    //Blend the A channel onto a white background
                    if (data.hasAlpha()) {
                        int alpha = Color.alpha(Pixel);
                        r = Color.red(Pixel);
                        g = Color.green(Pixel);
                        b = Color.blue(Pixel);
                        // Composites the pixel over white: each channel moves from 255 toward its
                        // own value by the alpha fraction. Fully transparent pixels become 255
                        // (white), fully opaque pixels keep their colour, and black at alpha 128
                        // ends near 127, which still prints.
                        float percent = alpha / 255f;
                        r = 255 + (int) Math.ceil((r - 255) * percent);
                        g = 255 + (int) Math.ceil((g - 255) * percent);
                        b = 255 + (int) Math.ceil((b - 255) * percent);
                    } else {
                        r = Color.red(Pixel);
                        g = Color.green(Pixel);
                        b = Color.blue(Pixel);
                    }
                    // A dot prints (bit 1) unless all three channels are above 160. Example: (200,
                    // 200, 150) prints because blue is only 150.
                    if (r > 160 && g > 160 && b > 160)
                        sb.append("0");
                    else
                        sb.append("1");
                }

                // The padding goes after the real dots, so the extra bits fill the low positions
                // of the last byte.
                if(width % 8 > 0)
                    sb.append(strAddBytes);

                strList32Bytes.add(sb.toString());
            }

            ArrayList<String> strListHex = new ArrayList<>();
            for(String strBytes:strList32Bytes) {
                sb.delete(0, sb.length());
                // Eight '0'/'1' characters at a time become two hex digits; the padding guarantees
                // the row length divides by 8.
                for(int i=0; i<strBytes.length(); i+=8) {
                    String str32Bytes = strBytes.substring(i, i + 8);
                    sb.append(binaryStrToHexString(str32Bytes));
                }
                strListHex.add(sb.toString());
            }

            // Each slice's rows follow its header, so strList runs header, rows, header, rows.
            strList.addAll(strListHex);
        }

        //byte
        ArrayList<byte[]> printBytes = new ArrayList<>();

        // Each hex string becomes one byte[]; a row of 13 bytes becomes a 13-element array.
        for(String str:strList)
            printBytes.add(hexStringToBytes(str));

        return printBytes;
    }
    /**
     * Decodes pairs of hex digits, high nibble first; null or empty input returns null. A trailing
     * odd digit is dropped because the length is halved with integer division. A character outside
     * 0-9A-F yields -1 from charToByte, which forces at least the high nibble of that byte to F.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || "".equals(hexString)) {
            return null;
        }
        // Upper-casing lets the lower-case digits produced by Integer.toHexString match hexStr.
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            int h = charToByte(hexChars[pos]) << 4;
            int l = charToByte(hexChars[pos + 1]);
            d[i] = (byte) (h | l);
        }
        return d;
    }
    /**
     * Returns the position in hexStr, which is the nibble value, or -1 when the character is not
     * found.
     */
    private static byte charToByte(char c) {
        return (byte) hexStr.indexOf(c);
    }
    /**
     * Looks up characters 0-3 and 4-7 in binaryArray and emits one hex digit for each, so
     * "10100011" becomes "A3". Characters after the eighth are ignored, and a nibble that is not
     * four 0/1 characters adds no digit, which shortens the result.
     */
    public static String binaryStrToHexString(String bString) {
        String hex = "";
        String f4 = bString.substring(0, 4);
        String b4 = bString.substring(4, 8);
        for (int i = 0; i < binaryArray.length; i++) {
            if (f4.equals(binaryArray[i]))
                hex += hexStr.substring(i, i + 1);
        }
        for (int i = 0; i < binaryArray.length; i++) {
            if (b4.equals(binaryArray[i]))
                hex += hexStr.substring(i, i + 1);
        }

        return hex;
    }
    /**
     * Overload that slices at the default 255 rows.
     */
    public static byte[] decodeBitmap(Bitmap bmp){
        return decodeBitmap(bmp,HEIGHT_PARTING_DEFAULT);
    }


    //打印二维码用
    public static byte[] getStrToBytes(String str, String printType) {
        //将指令拆解
        BufferedReader bf = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(str.getBytes(Charset.forName("GBK"))), Charset.forName("GBK")));
        // Reads the GBK text line by line. A line containing one of the three PRINTQR markers is
        // replaced by a barcode built from the trimmed text after the marker; each other line is
        // copied through with CRLF. All three markers lead to the same call.
        byte[] data;
        // CPCL mode gathers text, and each barcode is inlined as a complete CPCL label string from
        // getBarCodesCPCL.
        if ("CPCL".equals(printType)) {
            StringBuilder temp = new StringBuilder();
            String line;
            try {
                while ((line = bf.readLine()) != null) {
                    // The markers are checked in order, so a line holding several is handled by
                    // the first match. split with index 1 keeps only the text between the first
                    // marker and any repeat of it.
                    if (line.contains("PRINTQR小:")) {
                        // A marker without its colon is not a barcode line and prints as text.
                        String lineStr = line.split("PRINTQR小:", -1)[1].trim();
                        temp.append(getBarCodesCPCL(lineStr));
                    } else if (line.contains("PRINTQR大:")) {
                        String lineStr = line.split("PRINTQR大:", -1)[1].trim();
                        temp.append(getBarCodesCPCL(lineStr));
                    } else if (line.contains("PRINTQR中:")) {
                        String lineStr = line.split("PRINTQR中:", -1)[1].trim();
                        temp.append(getBarCodesCPCL(lineStr));
                    } else {
                        temp.append(line);
                        temp.append("\r\n");
                    }
                }
                //一定要关流
                bf.close();
            } catch (Exception e) {
                // A read error is logged and ends the loop; the lines gathered so far are still
                // returned.
                e.printStackTrace();
            }
            // readLine strips line endings, so every copied line got its CRLF back above; this
            // adds one more CRLF after the last line.
            temp.append("\r\n");
            try {
                data = temp.toString().getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                data = temp.toString().getBytes();
            }
        } else {
            // Any other printType, including null, takes the ESC/POS path and collects byte chunks
            // that are joined once at the end.
            ArrayList<byte[]> lstData = new ArrayList<>();

            String line;
            byte[] bLine,n;
            try {
                while ((line = bf.readLine()) != null) {
                    // Each barcode line becomes a raster image block followed by spacing lines,
                    // built by getBarCodesESCNew.
                    if (line.contains("PRINTQR小:")) {
                        String lineStr = line.split("PRINTQR小:", -1)[1].trim();
                        lstData.add(getBarCodesESCNew(lineStr));
                    } else if (line.contains("PRINTQR大:")) {
                        String lineStr = line.split("PRINTQR大:", -1)[1].trim();
                        lstData.add(getBarCodesESCNew(lineStr));
                    } else if (line.contains("PRINTQR中:")) {
                        String lineStr = line.split("PRINTQR中:", -1)[1].trim();
                        lstData.add(getBarCodesESCNew(lineStr));
                    } else {
                        try {
                            // Each text line is encoded on its own and followed by its own CRLF
                            // chunk.
                            bLine = line.getBytes("GBK");
                            n = "\r\n".getBytes("GBK");
                        } catch (Exception e) {
                            bLine = line.getBytes();
                            n = "\r\n".getBytes();
                        }
                        lstData.add(bLine);
                        lstData.add(n);
                    }
                }
                //一定要关流
                bf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Joins the text and image chunks into one buffer, in line order.
            data = arrayByteToByte(lstData);
        }
        return data;
    }
    /**
     * "A" means str is an image URL to download; any other value encodes str as a 360×360 QR code.
     * Either bitmap goes into a CPCL label of width 200, whose first header field is (400−200)/2 =
     * 100. A failure returns an error message string instead of commands.
     */
    public static String getImgToByteCPCL(String str, String isOnline, String printType) {
        Bitmap b;
        if ("A".equals(isOnline)) {
            b = drawImgForUrl(str, false);
            if (b == null) {
                return "获取图片异常";
            }
        } else {
            b = drawImgForText(str);
            if (b == null) {
                return "绘制二维码异常";
            }
        }
        return printImageCPCL(b, 200);
    }
    //打印二维码用
    public static byte[] getImgToByte(String str, String isOnline, String printType) {
        // In the CPCL branch, temp starts as the QR error text, so a failed QR encode sends that
        // text to the printer. A failed download instead returns the fetch-error bytes from
        // getNullByte(1).
        byte[] data;
        if ("CPCL".equals(printType)) {
            String temp = "绘制二维码异常";
            Bitmap b;
            if ("A".equals(isOnline)) {
                b = drawImgForUrl(str, false);
                if (b == null) {
                    return getNullByte(1);
                }
                temp = printImageCPCL(b, 200);
            } else {
                b = drawImgForText(str);
                if (b != null) {
                    temp = printImageCPCL(b, 200);
                }
            }
            try {
                data = temp.getBytes("GBK");
            } catch (Exception e) {
                data = temp.getBytes();
            }
        } else {
            // The ESC/POS branch returns draw2PxPointNew's 24-dot band commands directly, so the
            // GBK conversion below runs only for the CPCL branch.
            Bitmap b;
            if ("A".equals(isOnline)) {
                b = drawImgForUrl(str, false);
                if (b == null) {
                    return getNullByte(1);
                }
                return draw2PxPointNew(b);
            } else {
                b = drawImgForText(str);
                if (b == null) {
                    try {
                        data = "绘制二维码异常".getBytes("GBK");
                    } catch (Exception e) {
                        data = "绘制二维码异常".getBytes();
                    }
                    return data;
                }
                return draw2PxPointNew(b);
            }
        }
        return data;
    }
    //合并两个二维码为一个
    public static byte[] getImgToByte2(List<String> content, List<String> isOnline, String printType) {
        // Builds two 240×240 images, each from a URL when its isOnline entry is "A" and from QR
        // text otherwise, and places them side by side in a 480×240 bitmap. Both lists need at
        // least two entries. If either image fails, combineBitmap returns null and the fetch-error
        // bytes are returned.
        byte[] data;
        if ("CPCL".equals(printType)) {
            String online1 = isOnline.get(0);
            String online2 = isOnline.get(1);
            Bitmap b_1 = "A".equals(online1) ? drawImgForUrl(content.get(0), true) : drawImgForTextNew(content.get(0), 240);
            Bitmap b_2 = "A".equals(online2) ? drawImgForUrl(content.get(1), true) : drawImgForTextNew(content.get(1), 240);
            Bitmap b_combined = combineBitmap(b_1, b_2);
            if (b_combined == null) {
                return getNullByte(1);
            }
            // The CPCL output uses printImageCPCLNew, whose header fields are fixed instead of
            // being derived from a label width.
            String temp = printImageCPCLNew(b_combined);
            try {
                data = temp.getBytes("GBK");
            } catch (Exception e) {
                data = temp.getBytes();
            }
        } else {
            String online1 = isOnline.get(0);
            String online2 = isOnline.get(1);
            Bitmap b_1 = "A".equals(online1) ? drawImgForUrl(content.get(0), true) : drawImgForTextNew(content.get(0), 240);
            Bitmap b_2 = "A".equals(online2) ? drawImgForUrl(content.get(1), true) : drawImgForTextNew(content.get(1), 240);
            Bitmap b_combined = combineBitmap(b_1, b_2);
            if (b_combined == null) {
                return getNullByte(1);
            }
            // The ESC/POS output is a run of 24-dot bands spanning the full 480 dots.
            data = draw2PxPointNew(b_combined);
        }
        return data;
    }
    /**
     * Array form of getImgToByte2 with the same behaviour; both arrays need at least two elements.
     */
    public static byte[] getImgToByteArray(String[] content, String[] isOnline, String printType) {
        byte[] data;
        if ("CPCL".equals(printType)) {
            String online1 = isOnline[0];
            String online2 = isOnline[1];
            Bitmap b_1 = "A".equals(online1) ? drawImgForUrl(content[0], true) : drawImgForTextNew(content[0], 240);
            Bitmap b_2 = "A".equals(online2) ? drawImgForUrl(content[1], true) : drawImgForTextNew(content[1], 240);
            Bitmap b_combined = combineBitmap(b_1, b_2);
            if (b_combined == null) {
                return getNullByte(1);
            }
            String temp = printImageCPCLNew(b_combined);
            try {
                data = temp.getBytes("GBK");
            } catch (Exception e) {
                data = temp.getBytes();
            }
        } else {
            String online1 = isOnline[0];
            String online2 = isOnline[1];
            Bitmap b_1 = "A".equals(online1) ? drawImgForUrl(content[0], true) : drawImgForTextNew(content[0], 240);
            Bitmap b_2 = "A".equals(online2) ? drawImgForUrl(content[1], true) : drawImgForTextNew(content[1], 240);
            Bitmap b_combined = combineBitmap(b_1, b_2);
            if (b_combined == null) {
                return getNullByte(1);
            }
            data = draw2PxPointNew(b_combined);
        }
        return data;
    }
    /**
     * A malformed URL, or any failure while connecting, reading or decoding, returns null. A
     * decoded image is stretched onto a white square without keeping its aspect ratio: 240 pixels
     * when isNew is true, 360 otherwise.
     */
    public static Bitmap drawImgForUrl(String str, boolean isNew) {
        URL url = null;
        try {
            url = new URL(str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // BitmapFactory.decodeStream returns null for data it cannot decode, and the null
            // check below catches that case.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            return null;
        }
        //压缩为240*240或360*360
        return isNew ? compressPicNew(bitmap,240) : compressPic(bitmap);
    }

    /**
     * Encodes str as a 360×360 QR code with QRCodeWriter's default settings. An encoding failure,
     * such as empty content, is logged and returns null.
     */
    public static Bitmap drawImgForText(String str) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            //生成二维码矩阵信息
            BitMatrix bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, 360, 360);
            // pixels is row-major with index y*360 + x, so each matrix cell maps to one pixel; set
            // cells become black and the rest white.
            int[] pixels = new int[360 * 360];

            for (int x = 0; x < 360; x++) {
                for (int y = 0; y < 360; y++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * 360 + x] = 0x000000; //设置像素点颜色
                    } else {
                        pixels[y * 360 + x] = 0xffffffff; //设置像素点颜色
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, 360,
                    360, 360, Bitmap.Config.RGB_565);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //按指定尺寸生成二维码
    public static Bitmap drawImgForTextNew(String str, int parting) {
        // Same as drawImgForText, except parting sets both sides of the square, e.g. 240 for the
        // paired images.
        QRCodeWriter writer = new QRCodeWriter();
        try {
            //生成二维码矩阵信息
            BitMatrix bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, parting, parting);
            int[] pixels = new int[parting * parting];
            for (int x = 0; x < parting; x++) {
                for (int y = 0; y < parting; y++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * parting + x] = 0x000000; //设置像素点颜色
                    } else {
                        pixels[y * parting + x] = 0xffffffff; //设置像素点颜色
                    }
                }
            }
            return Bitmap.createBitmap(pixels, 0, parting, parting, parting, Bitmap.Config.RGB_565);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /*
        生成图片的 ESC * 指令编码
     */
    public static byte[] draw2PxPointNew(Bitmap mBitmap) {

        //指令缓存
        byte[] data = new byte[mBitmap.getWidth() * mBitmap.getHeight() / 8 + 1000];

        //生成调整行间距的指令
        data[0] = 0x1B;
        // Bytes 0-2 are ESC 3 with n = 0, setting line spacing to zero so consecutive 24-dot bands
        // print without gaps.
        data[1] = 0x33;
        data[2] = 0;
        // offset is the next free index after the three-byte prefix. The buffer holds w*h/8 + 1000
        // bytes, while each band uses 3w + 6. For 360×360 that is 3 + 15×1086 = 16293 bytes used
        // out of 17200.
        int offset = 3;

        //mBitmap.getHeight()/24.F为打印图片的行数
        int lineCount = (int) (Math.ceil(mBitmap.getHeight() / 24.F));

        //offset 指令的偏移量
        //计算点阵对应颜色的二进制值
        for (int k = 0; k < lineCount; k++) {
            // ESC *
            data[offset++] = 0x1B;
            // ESC * m nL nH with m = 33: 24-dot double density, three bytes per column.
            data[offset++] = 42;
            data[offset++] = 33;// 0x21 双倍密度

            // The column count is split into a low and a high byte: 360 gives nL = 104 and nH = 1.
            int nL = mBitmap.getWidth() % 256;
            int nH = mBitmap.getWidth() / 256;

            data[offset++] = (byte) nL;
            data[offset++] = (byte) nH;

            for (int i = 0; i < mBitmap.getWidth(); i++) {

                // Three bytes per column cover the band's 24 rows, top byte first.
                for (int j = 0; j < 3; j++) {
                    for (int l = 0; l < 8; l++) {
                        // Band k covers rows 24k to 24k+23. Rows below the bottom of the bitmap,
                        // which occur only in the last band, are skipped.
                        int idx = k * 24 + j * 8 + l;
                        if (idx >= mBitmap.getHeight())
                            continue;
                        // Adding the byte to itself plus the new bit shifts left and appends, so
                        // the first row lands in the most significant bit. Example: bits 1, 0, 1
                        // build up as 1, 2, 5.
                        data[offset] += (px2Byte(
                                i,
                                idx,
                                mBitmap)
                                + data[offset]);
                    }
                    // Advance only after all eight rows of this byte; skipped rows add no bits.
                    offset++;
                }
            }
            // 换行
            data[offset++] = 10;
        }

        //offset 为所有指令
        byte[] dataOk = new byte[offset];
        // Trims the buffer to the bytes actually written.
        System.arraycopy(data,0,dataOk,0,offset);
        return dataOk;
    }

    //Get barcode and return to ESC byte
    public static byte[] getBarCodesESCNew(String content) {
        // Draws content as a CODE_128 image from getBarcodeBitmap, requested 390 wide and 120
        // high, and encodes it as raster slices. The image is 3 × (120/4) = 90 rows high, so it
        // fits in one slice. CRLF, space, CRLF is appended as spacing; a barcode that cannot be
        // drawn becomes GBK error text with the same spacing.
        byte[] data = null;

        int nLabelWidth = 390;
        int nLabelHeight = 120;

        Bitmap bitmap = getBarcodeBitmap(content, nLabelWidth, nLabelHeight);
        data = bitmap == null ? "绘制二维码异常".getBytes(Charset.forName("GBK")) : decodeBitmap(bitmap);
        byte[] nLine;
        try {
            nLine = "\r\n \r\n".getBytes("GBK");
        }catch(Exception e){
            nLine = "\r\n \r\n".getBytes();
        }
        return byteMerger(data, nLine);
    }

    //Single point processing.
    public static byte px2Byte(int x, int y, Bitmap bit) {
        // Computes one ESC * bit: 1 (print) when luminance is below 128. The masks and shifts pull
        // red, green and blue out of the ARGB int. Alpha is ignored, so a fully transparent black
        // pixel still prints.
        byte b = 0;
        int pixelValues = bit.getPixel(x, y);
        //RGB颜色值
        int liangdu = RGB2Gray(
                (pixelValues & 0xff0000) >> 16,
                (pixelValues & 0xff00) >> 8,
                pixelValues & 0xff);
        //颜色越深该值越小
        if (liangdu < 128) {
            b = 0x01;
        } else {
            b = 0x00;
        }
        return b;
    }
    /**
     * Returns byte_1 followed by byte_2 in a new array; neither argument may be null.
     */
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }



    /**
     * Barcode for the CPCL path. A 60-wide, 45-high request gives an image 33 rows high, which is
     * stretched onto a white 360×90 bitmap and wrapped in a CPCL label of width 390; the first
     * header field is (400−390)/2 = 5.
     */
    public static String getBarCodesCPCL(String content) {
        Bitmap b = getBarcodeBitmap(content, 60, 45);
        if (b == null) {
            return "绘制二维码异常\r\n";
        }
        b = compressPic90(b);
        return printImageCPCL(b, 390);
    }
    /**
     * 根据CPCL指令新建label,打印图片
     *
     * @param bm    图片
     * @param width 标签宽度
     * @return String 指令
     */
    public static String printImageCPCL(Bitmap bm, int width) {
        int h = bm.getHeight();
        StringBuilder sb = new StringBuilder();
        // The header is "!", then an offset, the width twice, the bitmap height and 1. A width of
        // 390 gives offset 5, and a width of 200 gives offset 100.
        sb.append("! " + (400 - width) / 2 + " " + width + " " + width + " " + bm.getHeight() + " 1\r\n");
        // From here, width is reused as the bitmap row width padded to a multiple of 8. width1
        // equals 8 when no padding is needed; otherwise the width grows to the next multiple, e.g.
        // 100 → 104, which gives 13 bytes per row.
        int width1 = 8 - bm.getWidth() % 8;
        if (width1 == 8) {
            width = bm.getWidth();
        } else {
            width = bm.getWidth() + width1;
        }
        // EG takes the bytes per row, the height and the position 0 0, followed by the hex image
        // data on the same line.
        sb.append("EG " + width / 8 + " " + h + " 0 0 ");
        int pixel;
        // wi collects one byte of dots, and mod is the weight of the next dot, starting at the
        // most significant bit, 128.
        int wi = 0;
        int mod = 128;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < width; i++) {
                if (i < bm.getWidth()) {
                    int r, g, b;
                    pixel = bm.getPixel(i, j);
                    r = Color.red(pixel);
                    g = Color.green(pixel);
                    b = Color.blue(pixel);
                    // Darkness is 255 minus the integer average of the three channels. The dot
                    // prints when darkness is 128 or more, i.e. when the average is 127 or less;
                    // alpha is ignored.
                    pixel = 0xff - (r + g + b) / 3;
                } else {
                    // Padding dots beyond the real width stay white.
                    pixel = 0;
                }
                if (pixel >= 128) {
                    wi += mod;
                }
                mod /= 2;
                // After eight dots the byte is written as two hex digits and the accumulators
                // reset. Rows are padded to a multiple of 8, so no byte spans two rows.
                if (mod == 0) {
                    sb.append(IntegerToHexString(wi));
                    mod = 128;
                    wi = 0;
                }
            }
        }

        sb.append("\r\n");
        sb.append("FORM\r\n");
        sb.append("PRINT\r\n");
        return sb.toString();
    }

    /**
     * Same EG encoding as printImageCPCL, but the header is fixed at offset 50 with 200 in the
     * next two fields, and only the height comes from the image.
     */
    public static String printImageCPCLNew(Bitmap bm) {
        int h = bm.getHeight();
        StringBuilder sb = new StringBuilder();
        sb.append("! 50 " + 200 + " " + 200 + " " + bm.getHeight() + " 1\r\n");
        int width1 = 8 - bm.getWidth() % 8;
        int width;
        if (width1 == 8) {
            width = bm.getWidth();
        } else {
            width = bm.getWidth() + width1;
        }
        sb.append("EG " + width / 8 + " " + h + " 0 0 ");
        int pixel;
        int wi = 0;
        int mod = 128;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < width; i++) {
                if (i < bm.getWidth()) {
                    int r, g, b;
                    pixel = bm.getPixel(i, j);
                    r = Color.red(pixel);
                    g = Color.green(pixel);
                    b = Color.blue(pixel);
                    pixel = 0xff - (r + g + b) / 3;
                } else {
                    pixel = 0;
                }
                if (pixel >= 128) {
                    wi += mod;
                }
                mod /= 2;
                if (mod == 0) {
                    sb.append(IntegerToHexString(wi));
                    mod = 128;
                    wi = 0;
                }
            }
        }
        sb.append("\r\n");
        sb.append("FORM\r\n");
        sb.append("PRINT\r\n");
        return sb.toString();
    }

    /**
     * Two lowercase hex digits, e.g. 10 → "0a". Callers pass wi, which never exceeds 255, so the
     * result is always two digits.
     */
    private static String IntegerToHexString(int i) {
        StringBuilder sb = new StringBuilder(Integer.toHexString(i));
        if (sb.length() < 2) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    /**
     * Stretches bitmapOrg onto a new 360×360 ARGB canvas pre-filled with white, ignoring aspect
     * ratio. The white fill makes transparent parts of the source print as blank. The source
     * bitmap is not recycled.
     */
    public static Bitmap compressPic(Bitmap bitmapOrg) {
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        int newWidth = 360;
        int newHeight = 360;
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE); // 采用白色填充

        // 将图片缩放画到大小为newWidth*newHeight的画布上
        canvas.drawBitmap(bitmapOrg, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, newHeight), null);
        return bitmap;
    }

    //压缩并转成白底
    public static Bitmap compressPicNew(Bitmap bitmapOrg,int parting) {
        // Same as compressPic, with a side length of parting instead of 360.
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        int newWidth = parting;
        int newHeight = parting;
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE); // 采用白色填充

        // 将图片缩放画到大小为newWidth*newHeight的画布上
        canvas.drawBitmap(bitmapOrg, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, newHeight), null);
        return bitmap;
    }

    /**
     * Stretches the image onto a white 360×90 canvas; the CPCL barcode path uses it to widen its
     * 33-row barcode image.
     */
    public static Bitmap compressPic90(Bitmap bitmapOrg) {
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        int newWidth = 360;
        int newHeight = 90;
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE); // 采用白色填充
        // 将图片缩放画到大小为newWidth*newHeight的画布上
        canvas.drawBitmap(bitmapOrg, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, newHeight), null);
        return bitmap;
    }
    //生成条形码
    public static Bitmap getBarcodeBitmap(String content, int widthPix, int heightPix) {
        // Layout: code_height is a quarter of heightPix. The bars fill the top 2×code_height rows,
        // and the content text, at size code_height, is centred below them in an image
        // 3×code_height high. Example: heightPix 120 gives code_height 30, 60 rows of bars and a
        // 90-row image.
        content = content.trim();
        int code_height = heightPix / 4;
        try {
            // Hints request UTF-8 for the content characters and a margin of 1.
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);

            BitMatrix bitMatrix;
            try {
                // An IllegalArgumentException, such as one for content that CODE_128 cannot
                // encode, returns null. The matrix size is read back below instead of being
                // assumed to match the request.
                bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, widthPix, code_height * 2, hints);
            } catch (IllegalArgumentException iae) {
                return null;
            }

            /** 创建像素数组,并根据bitMatrix(为二维矩阵数据)判断对应位置是否需要填充颜色,*/
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // Set cells become opaque black and the rest fully transparent (0); later steps draw
            // over white or blend alpha onto white, so the background prints as blank.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //ture表示黑色,false表示透明
                    pixels[y * width + x] = bitMatrix.get(x, y) ? 0xff000000 : 0;
                }
            }
            Bitmap bitmap_Code = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
            bitmap_Code.setPixels(pixels, 0, width, 0, 0, width, height);
            // The final image is 3×code_height tall, and the bars take its top two-thirds.
            Bitmap bitmap_text = Bitmap.createBitmap(width, code_height*3, Bitmap.Config.ARGB_8888);

            Canvas canvas1 = new Canvas(bitmap_text);
            Rect src = new Rect(0, 0, bitmap_Code.getWidth(),bitmap_Code.getHeight());
            Rect dst = new Rect(0, 0,  width,height);
            canvas1.drawBitmap(bitmap_Code, src, dst,null);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setFilterBitmap(true);
            textPaint.setTextSize(code_height);
            // The origin moves to the horizontal centre and down by code_height, so drawing at y =
            // height puts the text baseline at height + code_height, the bottom edge: 60 + 30 = 90
            // in the example above.
            canvas1.translate(width/2,code_height);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas1.drawText(content, 0,content.length(), 0,height, textPaint);
            /** 返回组装好的位图 */
            return bitmap_text;
        } catch (Exception e) {
            // Any other failure while rendering also returns null.
            return null;
        }

    }
    /**
     * @param nRet 1 或 2 为获取图片异常, 其他为其他异常
     */
    public static byte[] getNullByte(int nRet) {
        // Codes 1 and 2 select the image-fetch message and any other code the generic message. The
        // text is GBK-encoded so that it prints as plain text.
        String str;
        if(nRet == 1 || nRet == 2){
            str = "获取图片异常";
        }else{
            str = "其他异常";
        }
        byte[] data;
        try {
            data = str.getBytes("GBK");
        } catch (Exception e) {
            data = str.getBytes();
        }
        return data;
    }
    //图片转二进制
    public static String drawGraphic(Bitmap bmp)
    {
        // Packs the image at one bit per dot into rows of actW bytes, most significant bit first,
        // and returns it as lowercase hex. actW rounds up: a width of 100 gives 99/8 + 1 = 13.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int actW = (w - 1) / 8 + 1;
        // The array holds w*h bytes, more than the h*actW that are indexed; only the used prefix
        // is copied out.
        byte[] data = new byte[w * h];
        int index = 0;
        for (int j0 = 0; j0 < h; j0++)
        {
            for (int i0 = 0; i0 < w; i0++)
            {
                index = j0 * actW + i0 / 8;
                System.out.println("w:" + i0 + ", h:" + j0);
                // A dot is set when its RGB value, with alpha masked off, is below the fixed
                // threshold, and cleared otherwise.
                if ((bmp.getPixel(i0, j0) & 0xffffff) < 3092271)
                {
                    data[index] |= (0x80 >> (i0 % 8));
                } else
                {
                    data[index] &= ~(0x80 >> (i0 % 8));
                }
            }
        }
        // index holds the last byte written, (h−1)*actW + actW−1, so adding 1 gives h*actW, the
        // length to copy. For 100×50 that is 650 bytes.
        index++;
        return toHexString(copy(data, 0, index));
    }
    /**
     * Two lowercase hex digits per byte; masking with 0xff turns a negative byte such as -1 into
     * "ff".
     */
    static String toHexString(byte[] data) {
        String str = "";
        for (int index = 0; index < data.length; index++) {
            String str1 = Integer.toHexString(0xff & data[index]);
            if (str1.length() == 1) {
                str1 = '0' + str1;
            }
            str += str1;
        }
        return str;
    }

    /**
     * Copies length bytes starting at start; the range must lie inside src.
     */
    private static byte[] copy(byte[] src, int start, int length) {
        byte[] t = new byte[length];

        for (int i = 0; i < length; i++) {
            t[i] = src[start + i];
        }

        return t;
    }

    /**
     * Places b2 to the right of b1. The result is width1+width2 wide and as tall as b1, so a
     * taller b2 is cut off and a shorter one leaves transparent space. A null for either input
     * returns null.
     */
    public static Bitmap combineBitmap(Bitmap b1, Bitmap b2) {
        if(null==b1) {return null;}
        if(null==b2) {return null;}
        int width1 = b1.getWidth();
        int height1 = b1.getHeight();
        int width2 = b2.getWidth();
        int height2 = b2.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(width1+width2, height1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(b1, 0, 0, null);
        canvas.drawBitmap(b2, width1, 0, null);
        canvas.save();
        canvas.restore();
        return newBitmap;
    }

    /**
     * Weighted luminance with weights 0.299, 0.587 and 0.114, truncated. Pure red at 255 gives 76,
     * which px2Byte prints as dark.
     */
    private static int RGB2Gray(int r, int g, int b) {
        //灰度转化公式
        int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        return gray;
    }
    /**
     * 缩放图像
     * @param src
     * @param width
     * @param height
     * @return
     */
    public static Bitmap zoomImg(Bitmap src, int width, int height) {
        // Scales each axis separately to exactly width×height, so aspect ratio is not kept.
        // Example: 400×200 scaled to 200×200 halves x and leaves y unchanged.
        int w = src.getWidth();
        int h = src.getHeight();
// 计算缩放比例
        float scaleWidth = (float) width / w;
        float scaleHeight = (float) height / h;
// 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
// 得到新的图片
        Bitmap newb = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
        return newb;
    }

    /**
     * Centres text within length GBK bytes by adding s the same number of times on each side: half
     * the spare bytes, rounded down. Example: "AB" (2 bytes), length 7, s " " gives 5 spare,
     * reduced to 4, so 2 spaces on each side: "  AB  ". Text already at or over length is returned
     * unchanged, and empty text returns "".
     */
    public static String getStr(String text, int length, String s) {
        if("".equals(text)){ return "";   }
        try {
            String takeSpace = "";
            int textLength = getBytesLength(text);
            if(textLength < length){
                length -= textLength;
                if(length % 2 == 1){
                    length -= 1;
                }
                int result = length / 2;
                for (int i = 0; i < result; i++) {
                    takeSpace += s;
                }
                text = takeSpace + text + takeSpace;
            }
            return text;
        }catch (Exception e){
            // Any exception, such as the one from null text, returns a single space.
            return " ";
        }
    }

    /**
     * Counts GBK bytes, so an ASCII character counts as 1 and a Chinese character as 2.
     */
    public static int getBytesLength(String text) {
        return text.getBytes(Charset.forName("GBK")).length;
    }
}
