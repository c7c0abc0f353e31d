package com.melnebex.wifi;

/** Flattened resource constants used inside the plugin package. */
public final class R {
    private R() {}

    /** Resource ID constants. */
    public static final class id {
        private id() {}

        public static int webview = 2131296759;
    }

    /** Layout resource IDs. */
    public static final class layout {
        private layout() {}

        public static int bridge_layout_main = 2131492895;
    }

    /** String resource IDs. */
    public static final class string {
        private string() {}

        public static int my_string = 2131886338;
    }
}
