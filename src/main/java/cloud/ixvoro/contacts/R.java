package cloud.ixvoro.contacts;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int contacts_light_bars = 0x7f010000;

        private bool() {
        }
    }

    public static final class color {
        public static int contacts_accent = 0x7f020000;
        public static int contacts_background = 0x7f020001;
        public static int contacts_selection = 0x7f020002;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_account = 0x7f030000;
        public static int ic_back = 0x7f030001;
        public static int ic_check = 0x7f030002;
        public static int ic_chevron = 0x7f030003;
        public static int ic_close = 0x7f030004;
        public static int ic_cloud_off = 0x7f030005;
        public static int ic_gift = 0x7f030006;
        public static int ic_link = 0x7f030007;
        public static int ic_mail = 0x7f030008;
        public static int ic_message = 0x7f030009;
        public static int ic_minus = 0x7f03000a;
        public static int ic_people = 0x7f03000b;
        public static int ic_person = 0x7f03000c;
        public static int ic_phone = 0x7f03000d;
        public static int ic_pin = 0x7f03000e;
        public static int ic_plus = 0x7f03000f;
        public static int ic_search = 0x7f030010;
        public static int ic_sparkle = 0x7f030011;
        public static int ic_video = 0x7f030012;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_background = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040002;
        public static int ic_launcher_monochrome = 0x7f040003;
        public static int ic_launcher_round = 0x7f040004;

        private mipmap() {
        }
    }

    public static final class style {
        public static int ContactsTheme = 0x7f050000;

        private style() {
        }
    }

    public static final class xml {
        public static int contacts = 0x7f060000;
        public static int sync_contacts = 0x7f060001;

        private xml() {
        }
    }
}
