package vip.inode.demo.opusaudiodemo;

public final class R {

    private R() {
    }

    public static final class color {
        public static int colorAccent = 0x7f060040;
        public static int colorPrimary = 0x7f060041;
        public static int colorPrimaryDark = 0x7f060042;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0802c5;
        public static int ic_launcher_foreground = 0x7f0802c6;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0021;
        public static int ic_launcher_round = 0x7f0e0024;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f1100d5;
        public static int permission_denied = 0x7f1109ad;
        public static int play_error = 0x7f1109b5;
        public static int play_opus_and_save_pcm = 0x7f1109b7;
        public static int play_opus_and_save_pcm_headset = 0x7f1109b8;
        public static int play_opus_and_save_pcm_headset_pcm_to_mp3 = 0x7f1109b9;
        public static int play_opus_and_save_pcm_pcm_to_mp3 = 0x7f1109ba;
        public static int play_opus_error = 0x7f1109bb;
        public static int play_pcm = 0x7f1109bc;
        public static int play_pcm_error = 0x7f1109bd;
        public static int record_permission_denied = 0x7f110bc3;
        public static int start_record = 0x7f110cbd;
        public static int stop_opus = 0x7f110cc5;
        public static int stop_pcm = 0x7f110cc6;
        public static int stop_record = 0x7f110cc7;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;

        private style() {
        }
    }
}
