package vip.thatiam.technomatic2105;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_launcher_foreground_technomatic = 0x7f020001;
        public static int ic_stat_technomatic_2105 = 0x7f020002;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int notification_channel_description = 0x7f040001;
        public static int notification_channel_name = 0x7f040002;
        public static int notification_text = 0x7f040003;
        public static int notification_title = 0x7f040004;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {
        }
    }
}
