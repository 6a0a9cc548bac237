package com.drareza.libects;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int colorAccent = 0x7f060043;
        public static final int colorPrimary = 0x7f060046;
        public static final int colorPrimaryDark = 0x7f060047;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_background = 0x7f080211;
        public static final int ic_launcher_foreground = 0x7f080212;
    }

    public static final class id {
        private id() {
        }

        public static final int container = 0x7f0a013b;
        public static final int description = 0x7f0a0167;
        public static final int layout = 0x7f0a0246;
        public static final int no = 0x7f0a02b7;
        public static final int yes = 0x7f0a0446;
    }

    public static final class layout {
        private layout() {
        }

        public static final int accident_view = 0x7f0d001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_round = 0x7f0f0002;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f12023d;
    }

    public static final class style {
        private style() {
        }

        public static final int AppTheme = 0x7f13000d;
    }
}
