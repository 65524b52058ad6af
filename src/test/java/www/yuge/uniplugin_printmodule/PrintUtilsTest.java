/*
 * Calls PrintUtils' static helpers directly: counting and padding of text by printed width,
 * turning a bitmap into hex, scaling, and turning a QR code into a CPCL image command.
 */
package www.yuge.uniplugin_printmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers that callers use directly. */
@RunWith(RobolectricTestRunner.class)
public class PrintUtilsTest {

    @Test
    public void centresTextByPrintedWidth() {
        // The Chinese character counts two and the Latin letter one, giving 3.
        assertEquals(3, PrintUtils.getBytesLength("中a"));
        // AB is 2 wide, which leaves 5 of 7; the expected result puts 2 fill characters on each
        // side, so the odd one is dropped.
        assertEquals("**AB**", PrintUtils.getStr("AB", 7, "*"));
        assertEquals(" 中文 ", PrintUtils.getStr("中文", 6, " "));
        // Text wider than the target width comes back unchanged.
        assertEquals("wider", PrintUtils.getStr("wider", 3, "*"));
        assertEquals("", PrintUtils.getStr("", 9, "*"));
    }

    @Test
    public void imageHelpers() {
        Bitmap bitmap = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Pixel (0,0) sets the top bit of row 0's first byte (0x80), and (8,1) sets the top bit of
        // row 1's second byte, which gives 80 00 00 80.
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(8, 1, Color.BLACK);
        // Two bytes a row, most significant bit first.
        assertEquals("80000080", PrintUtils.drawGraphic(bitmap));

        Bitmap zoomed = PrintUtils.zoomImg(bitmap, 18, 6);
        assertEquals(18, zoomed.getWidth());
        assertEquals(6, zoomed.getHeight());

        assertTrue(PrintUtils.getImgToByteCPCL("code", "B", "CPCL").startsWith("! 100 200 200 360 1\r\nEG 45 360 0 0 "));
    }
}
