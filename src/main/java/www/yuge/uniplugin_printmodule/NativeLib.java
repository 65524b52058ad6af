package www.yuge.uniplugin_printmodule;

public class NativeLib {

    // Loads the 'uniplugin_printmodule' native library when the class is first used.
    static {
        // Throws UnsatisfiedLinkError on first use if the library cannot be loaded.
        System.loadLibrary("uniplugin_printmodule");
    }

    /**
     * A native method that is implemented by the 'uniplugin_printmodule' native library.
     */
    public native String stringFromJNI();
}
