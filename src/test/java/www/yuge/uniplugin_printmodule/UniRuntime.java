package www.yuge.uniplugin_printmodule;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Plays the uni-app runtime's part under Robolectric: finds a module through the app's
 * registration in its assets and calls its {@code @UniJSMethod} methods by name with JSON
 * arguments. {@link Printer} is the printer, taken from Robolectric's Bluetooth socket shadow.
 */
final class UniRuntime {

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
                if ("module".equals(plugin.getString("type")) && name.equals(plugin.getString("name"))) {
                    return Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                }
            }
        }
        throw new ClassNotFoundException("no module registered as " + name);
    }

    static Object call(Object module, String name, JSONArray args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = args.getObject(i, types[i]);
                }
                return method.invoke(module, values);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The printer at a MAC address: the socket that the module will open, and what it receives. */
    static final class Printer {
        final BluetoothSocket socket;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Printer(String mac) throws IOException {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // The shadow's own pipe blocks on writes over 1024 bytes; this stream takes them all.
            shadowOf(socket).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int b) {
                    received.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    received.write(b, off, len);
                }
            });
        }
    }
}
