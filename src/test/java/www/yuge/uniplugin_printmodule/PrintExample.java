/*
 * Runs one print job described by system properties through the same reflective runtime and
 * shadowed Bluetooth printer that the unit tests use. It prints each non-null return value and
 * saves every byte the printer got.
 */
package www.yuge.uniplugin_printmodule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's example: the runtime's part for one command line. -Dmodule names the registered
 * module, -Dmethod the method (several, comma-separated, are called on the same module, and then
 * -Dargs holds one argument array each), -Dargs the arguments as a JSON array. What the printer
 * received is written to target/printer.bin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniRuntime.PrinterDevice.class)
public class PrintExample {

    @Test
    public void run() throws Exception {
        // -Dmethod has no default, so running without it fails here with a NullPointerException.
        String[] methods = System.getProperty("method").split(",");
        JSONArray args = JSON.parseArray(System.getProperty("args", "[]"));
        Object module = UniRuntime.create(System.getProperty("module", "PrintModule"));
        // The Printer must exist before any call, because its constructor is what routes sockets
        // opened through the shadowed device to it.
        UniRuntime.Printer printer = new UniRuntime.Printer();
        for (int i = 0; i < methods.length; i++) {
            // With one method the whole -Dargs array is its argument list; with several, element i
            // goes to method i, so -Dmethod=a,b with -Dargs=[[1],[2]] calls a(1) and then b(2).
            JSONArray callArgs = methods.length > 1 ? args.getJSONArray(i) : args;
            Object result = UniRuntime.call(module, methods[i], callArgs);
            if (result != null) {
                System.out.println(methods[i] + " returned " + JSON.toJSONString(result));
            }
        }
        byte[] received = printer.received.toByteArray();
        // The path is relative to the working directory, and Files.write throws if the target
        // directory does not exist.
        Files.write(Paths.get("target/printer.bin"), received);
        System.out.println("printer received " + received.length + " bytes (target/printer.bin)");
        if (printer.socket != null) {
            System.out.println("printer connected: " + printer.socket.isConnected());
        }
    }
}
