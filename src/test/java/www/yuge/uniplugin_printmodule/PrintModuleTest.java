package www.yuge.uniplugin_printmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each print job through PrintModule as the uni-app runtime reaches it, checked at the printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniRuntime.PrinterDevice.class)
public class PrintModuleTest {

    private static final String MAC = "00:11:22:33:44:55";
    private static final Charset GBK = Charset.forName("GBK");
    private static final String LABEL = "! 0 200 200 210 1\r\nCENTER\r\nTEXT 4 0 0 50 %s\r\nTEXT 7 0 0 100 %s\r\n"
            + "BT 7 0 5\r\nBARCODE 128 2 1 50 0 130 %s\r\nFORM\r\nPRINT\r\n";

    private UniRuntime.Printer printer;
    private Object module;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        printer = new UniRuntime.Printer();
        module = UniRuntime.create("PrintModule");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Object call(String method, String args) throws Exception {
        return UniRuntime.call(module, method, JSON.parseArray(args));
    }

    private String received() {
        return new String(printer.received.toByteArray(), GBK);
    }

    /** Serves a PNG of a QR code that reads "from the server" on 127.0.0.1 at any path. */
    private String serve(int port) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        PrintUtils.drawImgForText("from the server").compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/code.png";
    }

    /** Reads the first CPCL "EG" image in the text back as the code that it shows. */
    private static String read(String cpcl) throws Exception {
        Matcher eg = Pattern.compile("EG (\\d+) (\\d+) 0 0 ([0-9a-f]+)").matcher(cpcl);
        assertTrue(eg.find());
        int width = Integer.parseInt(eg.group(1)) * 8;
        int height = Integer.parseInt(eg.group(2));
        String hex = eg.group(3);
        int[] pixels = new int[width * height];
        for (int p = 0; p < pixels.length; p++) {
            int bits = Character.digit(hex.charAt(p / 8 * 2), 16) << 4 | Character.digit(hex.charAt(p / 8 * 2 + 1), 16);
            pixels[p] = (bits >> (7 - p % 8) & 1) == 1 ? 0xff000000 : 0xffffffff;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new MultiFormatReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    /** Reads the left {@code width} columns of an ESC * 33 image, {@code columns} wide, as a code. */
    private static String readEsc(byte[] esc, int columns, int width, int height) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 8) {
                int bits = 0;
                for (int b = 0; b < 8; b++) {
                    int at = 3 + y / 24 * (6 + columns * 3) + 5 + (x + b) * 3 + y % 24 / 8;
                    bits = bits << 1 | esc[at] >> (7 - y % 8) & 1;
                }
                hex.append(String.format("%02x", bits));
            }
        }
        return read("EG " + width / 8 + " " + height + " 0 0 " + hex);
    }

    @Test
    public void drawPrintSendsQrCodeAsCpclImage() throws Exception {
        call("drawPrint", "['" + MAC + "','CPCL','B','hello']");

        String sent = received();
        assertTrue(sent.startsWith("! 100 200 200 360 1\r\nEG 45 360 0 0 "));
        assertTrue(sent.endsWith("\r\nFORM\r\nPRINT\r\n"));
        assertEquals("hello", read(sent));
        assertFalse(printer.writtenOnUiThread);
    }

    @Test
    public void drawPrintSendsDownloadedImageAsEscPos() throws Exception {
        call("drawPrint", "['" + MAC + "','ESC','A','" + serve(0) + "']");

        byte[] sent = printer.received.toByteArray();
        // Line spacing 0, then 15 bands of ESC * 33 over 360 columns, each ending in a line feed.
        assertArrayEquals(new byte[] {0x1B, 0x33, 0, 0x1B, 42, 33, 0x68, 1}, Arrays.copyOf(sent, 8));
        assertEquals(3 + 15 * (5 + 360 * 3 + 1), sent.length);
        int dark = 0;
        for (byte b : sent) {
            dark += b != 0 ? 1 : 0;
        }
        assertTrue(dark > 1000);
    }

    @Test
    public void emptyQrTextOrFailedDownloadSendsErrorMessage() throws Exception {
        call("drawPrint", "['" + MAC + "','CPCL','B','']");
        call("drawPrint", "['" + MAC + "','ESC','B','']");
        assertEquals("绘制二维码异常绘制二维码异常", received());

        printer.received.reset();
        String missing = "http://127.0.0.1:1/missing.png";
        call("drawPrint", "['" + MAC + "','CPCL','A','" + missing + "']");
        call("drawPrint", "['" + MAC + "','ESC','A','" + missing + "']");
        call("androidPrint", "['" + MAC + "','CPCL',['B','A'],['x','" + missing + "'],'t','80']");
        assertEquals("获取图片异常获取图片异常t\r\n\r\n获取图片异常", received());
    }

    @Test
    public void printImgAndTextSendsTextBarcodeThenImage() throws Exception {
        call("printImgAndText", "['" + MAC + "','CPCL','A','" + serve(0) + "','Title\\nPRINTQR小:1325345234\\nEnd']");

        String sent = received();
        assertTrue(sent.startsWith("Title\r\n! 5 390 390 90 1\r\nEG 45 90 0 0 "));
        assertEquals("1325345234", read(sent));
        int image = sent.indexOf("End\r\n\r\n! 100 200 200 360 1\r\n");
        assertTrue(image > 0);
        assertEquals("from the server", read(sent.substring(image)));
    }

    @Test
    public void printImgAndTextSendsEscPosTextWithRasterBarcode() throws Exception {
        call("printImgAndText", "['" + MAC + "','ESC','B','x','Title\\nPRINTQR中:123456\\nEnd']");

        byte[] sent = printer.received.toByteArray();
        // GS v 0 raster of the 390 by 90 barcode: 49 bytes a row, 90 rows.
        assertArrayEquals("Title\r\n\u001dv0\u00001\u0000Z\u0000".getBytes(GBK), Arrays.copyOf(sent, 15));
        assertEquals("123456", read("EG 49 90 0 0 " + PrintUtils.toHexString(Arrays.copyOfRange(sent, 15, 15 + 49 * 90))));
        int end = 15 + 49 * 90;
        assertArrayEquals("\r\n \r\nEnd\r\n\u001b3\u0000".getBytes(GBK), Arrays.copyOfRange(sent, end, end + 13));

        printer.received.reset();
        call("printImgAndText", "['" + MAC + "','ESC','B','x','Title\\nPRINTQR小:条码\\nPRINTQR中 1\\nEnd']");
        assertTrue(received().startsWith("Title\r\n绘制二维码异常\r\n \r\nPRINTQR中 1\r\nEnd\r\n"));
    }

    @Test
    public void androidPrintSendsTextThenNoneOneOrTwoImages() throws Exception {
        call("androidPrint", "['" + MAC + "','CPCL',null,null,'only text','58']");
        assertEquals("only text\r\n\r\n", received());

        printer.received.reset();
        call("androidPrint", "['" + MAC + "','CPCL',['B'],['one'],'t','58']");
        assertTrue(received().startsWith("t\r\n\r\n! 100 200 200 360 1\r\n"));
        assertEquals("one", read(received()));

        printer.received.reset();
        call("androidPrint", "['" + MAC + "','CPCL',['B','B'],['first','second'],'t','58']");
        String[] images = received().split("! 100 200 200 360 1\r\n");
        assertEquals(3, images.length);
        assertEquals("second", read(images[2]));

        printer.received.reset();
        call("androidPrint", "['" + MAC + "','CPCL',['B','B'],['left','right'],'t','80']");
        assertTrue(received().startsWith("t\r\n\r\n! 50 200 200 240 1\r\nEG 60 240 0 0 "));
        assertTrue(received().matches("(?s).*[1-9a-f].*FORM\r\nPRINT\r\n"));

        printer.received.reset();
        call("androidPrint", "['" + MAC + "','ESC',['B','B'],['left','right'],'t','80']");
        byte[] sent = printer.received.toByteArray();
        assertEquals("left", readEsc(Arrays.copyOfRange(sent, 3, sent.length), 480, 240, 240));
    }

    @Test
    public void printForLabelFormatSendsLabelAndReportsIt() throws Exception {
        JSONObject result = (JSONObject) call("printForLabelFormat", "['" + MAC + "',['名称','2.5元','6901028169639'],'',''] ");

        assertEquals(String.format(LABEL, "名称", "2.5元", "6901028169639"), received());
        assertEquals(true, result.get("write"));
        assertArrayEquals(printer.received.toByteArray(), (byte[]) result.get("send"));
        assertFalse(result.containsKey("Exception"));
    }

    @Test
    public void labelWithFewerThanThreeTextsReturnsExceptionAndSendsNothing() throws Exception {
        JSONObject result = (JSONObject) call("printForLabelFormat", "['" + MAC + "',['a','b'],'','']");

        assertTrue(result.get("Exception") instanceof ArrayIndexOutOfBoundsException);
        assertFalse(result.containsKey("write"));
        assertEquals(0, printer.received.size());
    }

    @Test
    public void printForLabelFormatListSendsAllLabelsInOneWrite() throws Exception {
        call("printForLabelFormatList", "['" + MAC + "',[['a','b','1'],['c','d','2']]]");

        assertEquals(String.format(LABEL, "a", "b", "1") + String.format(LABEL, "c", "d", "2"), received());
    }

    @Test
    public void printBarLayouts() throws Exception {
        String[] layouts = {"printBar", "printBar1", "printBar2", "printBar3", "printBar4"};
        String[] bodies = {
                "CENTER\r\nTEXT 4 0 0 50 t\r\nTEXT 7 0 0 100 s\r\nBT 7 0 5\r\nBARCODE 128 2 1 50 0 130 123\r\n\r\n",
                "TEXT 4 0 0 50 t\r\n",
                "CENTER\r\nBARCODE 128 2 1 50 0 130 123\r\n\r\n",
                "BT 7 0 5\r\nBARCODE 128 2 1 50 0 130 123\r\n\r\n",
                "CENTER\r\nBT 7 0 5\r\nBARCODE 128 2 1 50 0 130 123\r\n\r\n"};
        for (int i = 0; i < layouts.length; i++) {
            printer.received.reset();
            call(layouts[i], "['" + MAC + "',['t','s','123']]");
            assertEquals(layouts[i], "! 0 200 200 210 1\r\n" + bodies[i] + "FORM\r\nPRINT\r\n\r\n", received());
        }
    }

    @Test
    public void printImgSendsFixedImageBesideQrCode() throws Exception {
        serve(80);
        call("printImg", "['" + MAC + "']");
        assertTrue(received().startsWith("! 50 200 200 240 1\r\nEG 60 240 0 0 "));
        assertTrue(received().endsWith("\r\nFORM\r\nPRINT\r\n"));

        printer.received.reset();
        call("printImg2", "['" + MAC + "']");
        String sent = received();
        assertTrue(sent.startsWith("     333儿童团           \r\n****"));
        assertEquals(4, sent.split("! 5 390 390 90 1\r\n").length - 1);
        assertTrue(sent.contains("本店出品，必属精品，绝不欠账\r\n\r\n! 50 200 200 240 1\r\nEG 60 240 0 0 "));
    }

    @Test
    public void closeWaitsThenClosesSocket() throws Exception {
        call("printBar1", "['" + MAC + "',['t','s','1']]");
        BluetoothSocket first = printer.socket;
        call("printBar1", "['" + MAC + "',['t','s','1']]");
        assertFalse(first.isConnected());
        call("close", "[-1]");
        assertTrue(printer.socket.isConnected());

        long start = System.nanoTime();
        call("close", "[300]");
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        assertFalse(printer.socket.isConnected());
    }
}
