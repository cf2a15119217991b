package com.dorbefen.tslocationmanager;

/**
 * Stand-in for the string-hiding runtime that the SDK's code calls. It decodes nothing: each
 * call hands back its argument unchanged, so every hidden string is "" at run time.
 */
public final class Application {

    private Application() {
    }

    public static String decode(String value) {
        return value;
    }

    public static String lIEyg(String value) {
        return value;
    }
}
