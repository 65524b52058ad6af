/*
 * Checks the exact string that NativeLib.stringFromJNI returns on a new instance.
 */
package www.yuge.uniplugin_printmodule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativeLibTest {

    @Test
    public void stringFromJniComesFromTheNativeLibrary() {
        assertEquals("Hello from C", new NativeLib().stringFromJNI());
    }
}
