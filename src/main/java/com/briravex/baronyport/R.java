package com.briravex.baronyport;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int barony_icon = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int tv_banner = 2130837506;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2130771968;
    }
}
