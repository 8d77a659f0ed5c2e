package net.nordatro.arkisscan;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int dest_pc = 0x7f10003d;
        public static int dest_drive = 0x7f10003c;
        public static int drive_chooser = 0x7f10003e;
        public static int drive_hint = 0x7f10003f;
        public static int scan_button = 0x7f10005d;
        public static int modes_title = 0x7f100057;
        public static int mode_card = 0x7f100052;
        public static int mode_document = 0x7f100053;
        public static int mode_file = 0x7f100054;
        public static int mode_photo = 0x7f100055;
        public static int mode_video = 0x7f100056;
        public static int where_title = 0x7f100070;
        public static int scan_prompt = 0x7f10005f;
        public static int no_camera = 0x7f100058;
        public static int no_drive = 0x7f100059;
        public static int no_pdf_viewer = 0x7f10005a;
        public static int scan_too_large = 0x7f100060;
        public static int scan_failed = 0x7f10005e;
        public static int not_a_code = 0x7f10005b;
        public static int connecting_title = 0x7f100038;
        public static int start_title = 0x7f10006c;
        public static int start_text = 0x7f10006b;
        public static int unpaired_title = 0x7f10006f;
        public static int connecting_text = 0x7f100037;
        public static int unpaired_text = 0x7f10006e;
        public static int error_title = 0x7f100041;
        public static int error_text = 0x7f100040;
        public static int retry_button = 0x7f10005c;
        public static int deliveries_button = 0x7f10003b;
        public static int daybook_button = 0x7f100039;
        public static int menu_pair = 0x7f10004d;
        public static int menu_scan = 0x7f10004f;
        public static int menu_reload = 0x7f10004e;
        public static int menu_scan_modes = 0x7f100050;
        public static int menu_daybook = 0x7f10004b;
        public static int menu_deliveries = 0x7f10004c;
        public static int menu_service = 0x7f100051;
        public static int share_failed = 0x7f100062;
        public static int share_not_paired = 0x7f100063;
        public static int share_note = 0x7f100064;
        public static int share_nothing = 0x7f100065;
        public static int share_pdf_failed = 0x7f100066;
        public static int share_pdf_title = 0x7f100067;
        public static int share_send = 0x7f100068;
        public static int share_sending = 0x7f100069;
        public static int share_title = 0x7f10006a;
    }

    public static final class id {
        private id() {}

        public static int menu_pair = 0x7f08006f;
        public static int menu_scan = 0x7f080071;
        public static int menu_reload = 0x7f080070;
        public static int menu_daybook = 0x7f08006d;
        public static int menu_scan_modes = 0x7f080072;
        public static int menu_deliveries = 0x7f08006e;
        public static int menu_service = 0x7f080073;
    }

    public static final class menu {
        private menu() {}

        public static int main = 0x7f0c0000;
    }

    public static final class color {
        private color() {}

        public static int arkis_green = 0x7f05001f;
        public static int arkis_green_dark = 0x7f050020;
        public static int arkis_dim = 0x7f05001e;
        public static int arkis_bg = 0x7f05001d;
        public static int arkis_text = 0x7f050021;
        public static int white = 0x7f050069;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070072;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class plurals {
        private plurals() {}

        public static int share_count = 0x7f0e0000;
        public static int share_done = 0x7f0e0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_ArkisScan = 0x7f11010a;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f130001;
        public static int file_paths = 0x7f130000;
    }
}
