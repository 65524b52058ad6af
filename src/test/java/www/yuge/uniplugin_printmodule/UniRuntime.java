/*
 * Tests make a Printer first, then create a module by name and call its methods. The module's
 * Bluetooth sockets come from the PrinterDevice shadow, which hands each new socket to the Printer
 * stored in its static field. That field is the state they share, so a Printer made later takes
 * every socket opened after it.
 */
package www.yuge.uniplugin_printmodule;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the uni-app runtime's part under Robolectric: finds a module through the app's
 * registration in its assets and calls its {@code @UniJSMethod} methods by name with JSON
 * arguments, on the UI thread (the test's main thread) or the JS thread as {@code uiThread} says.
 * {@link Printer} is the printer, reached through Robolectric's Bluetooth socket shadow.
 */
final class UniRuntime {

    /**
     * A single daemon thread runs every call whose uiThread is false, so those calls run one at a
     * time in the order they were submitted. The daemon flag keeps this thread from holding the
     * JVM open after the tests.
     */
    private static final ExecutorService JS_THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "JS");
        thread.setDaemon(true);
        return thread;
    });

    private UniRuntime() {
    }

    static Object create(String name) throws Exception {
        JSONObject registration;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object group : registration.getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                // A plugin matches only if its type is module and its name is equal to the name
                // given; the first match in file order wins, and its class needs an accessible
                // no-argument constructor.
                if ("module".equals(plugin.getString("type")) && name.equals(plugin.getString("name"))) {
                    return Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                }
            }
        }
        throw new ClassNotFoundException("no module registered as " + name);
    }

    static Object call(Object module, String name, JSONArray args) throws Exception {
        // getMethods lists only public methods, inherited ones included, and the first annotated
        // method with this name is called, so overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // fastjson turns each JSON element into the declared generic parameter type;
                    // extra elements are ignored, and too few elements throw an
                    // IndexOutOfBoundsException.
                    values[i] = args.getObject(i, types[i]);
                }
                Callable<Object> invoke = () -> method.invoke(module, values);
                // A UI-thread call runs directly on the caller, which in these tests is the main
                // looper's thread. Otherwise get() blocks until the JS thread finishes, and an
                // exception from the method arrives as an ExecutionException that wraps an
                // InvocationTargetException.
                return method.getAnnotation(UniJSMethod.class).uiThread() ? invoke.call() : JS_THREAD.submit(invoke).get();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The printer: what every socket that the module opens receives, the latest socket, and whether
     * any write came from the UI thread. Tests that use it run with {@link PrinterDevice}.
     */
    static final class Printer {
        /**
         * Replaced on each open(), so it always holds the most recently opened socket.
         */
        BluetoothSocket socket;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        boolean writtenOnUiThread;

        Printer() {
            PrinterDevice.printer = this;
        }

        BluetoothSocket open() throws IOException {
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // The shadow's own pipe blocks on writes over 1024 bytes; this stream takes them all.
            shadowOf(socket).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int b) {
                    // Single-byte writes go through the array overload, so they are recorded and
                    // checked for the UI thread as well.
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    writtenOnUiThread |= Looper.getMainLooper().isCurrentThread();
                    received.write(b, off, len);
                }
            });
            return socket;
        }
    }

    /** Gives each socket that the module opens to the printer, a new one each time as on a device. */
    @Implements(BluetoothDevice.class)
    public static class PrinterDevice extends ShadowBluetoothDevice {
        static Printer printer;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // printer is null until a Printer has been made, so a socket opened before that throws
            // a NullPointerException; the uuid is ignored.
            return printer.open();
        }
    }
}
