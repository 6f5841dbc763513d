package com.rensanix.pop3;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static int app_name = 0x7f030000;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_bg = 0x7f010007;
        public static int ic_launcher_fg = 0x7f010008;
        public static int ic_launcher_mono = 0x7f010009;
    }
}
