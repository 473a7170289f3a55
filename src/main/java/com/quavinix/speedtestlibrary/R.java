package com.quavinix.speedtestlibrary;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020082;
        public static final int icon_trace=0x7f02008e;
    }
    public static final class string {
        public static final int app_name=0x7f0a000d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0083;
        public static final int AppTheme=0x7f0b0084;
    }
}
