package app.melvenor.companion;

/** Resource ID constants. */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_bg = 0x7f020000;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f040000;
        public static int ic_task = 0x7f040001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }

    public static final class style {
        public static int Theme_Companion = 0x7f0a0005;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int midi_device_info = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
        private xml() {}
    }
}
