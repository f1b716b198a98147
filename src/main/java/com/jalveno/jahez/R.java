package com.jalveno.jahez;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_bg = 0x7f04000d;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_stat = 0x7f060018;
        public static int pv_gd = 0x7f060025;
        public static int pv_gl = 0x7f060026;
        public static int pv_navy = 0x7f060027;
        public static int pv_white = 0x7f060028;
        public static int w_bg = 0x7f060029;
        public static int w_btn_done = 0x7f06002a;
        public static int w_btn_off = 0x7f06002b;
        public static int w_btn_on = 0x7f06002c;
        public static int w_btn_q = 0x7f06002d;

        private drawable() {
        }
    }

    public static final class id {
        public static int w_b1 = 0x7f070057;
        public static int w_b2 = 0x7f070058;
        public static int w_b3 = 0x7f070059;
        public static int w_b4 = 0x7f07005a;
        public static int w_bgi = 0x7f07005b;
        public static int w_brow = 0x7f07005c;
        public static int w_btn = 0x7f07005d;
        public static int w_day = 0x7f07005e;
        public static int w_empty = 0x7f07005f;
        public static int w_more = 0x7f070060;
        public static int w_n1 = 0x7f070061;
        public static int w_n2 = 0x7f070062;
        public static int w_n3 = 0x7f070063;
        public static int w_n4 = 0x7f070064;
        public static int w_nl = 0x7f070065;
        public static int w_nn = 0x7f070066;
        public static int w_nt = 0x7f070067;
        public static int w_nt2 = 0x7f070068;
        public static int w_q = 0x7f070069;
        public static int w_r1 = 0x7f07006a;
        public static int w_r2 = 0x7f07006b;
        public static int w_r3 = 0x7f07006c;
        public static int w_r4 = 0x7f07006d;
        public static int w_ring = 0x7f07006e;
        public static int w_root = 0x7f07006f;
        public static int w_sub = 0x7f070070;
        public static int w_t1 = 0x7f070071;
        public static int w_t2 = 0x7f070072;
        public static int w_t3 = 0x7f070073;
        public static int w_t4 = 0x7f070074;

        private id() {
        }
    }

    public static final class layout {
        public static int w_att = 0x7f090007;
        public static int w_next = 0x7f090008;
        public static int w_next_gd = 0x7f090009;
        public static int w_next_gl = 0x7f09000a;
        public static int w_next_navy = 0x7f09000b;
        public static int w_today = 0x7f09000c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_fg = 0x7f0a0000;
        public static int ic_launcher = 0x7f0a0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int d_att = 0x7f0c0014;
        public static int d_next = 0x7f0c0015;
        public static int d_today = 0x7f0c0016;
        public static int default_web_client_id = 0x7f0c0017;
        public static int gcm_defaultSenderId = 0x7f0c0018;
        public static int google_api_key = 0x7f0c0019;
        public static int google_app_id = 0x7f0c001a;
        public static int google_crash_reporting_api_key = 0x7f0c001b;
        public static int google_storage_bucket = 0x7f0c001c;
        public static int project_id = 0x7f0c001d;

        private string() {
        }
    }

    public static final class xml {
        public static int w_att_info = 0x7f0f0001;
        public static int w_next_gd_info = 0x7f0f0002;
        public static int w_next_gl_info = 0x7f0f0003;
        public static int w_next_info = 0x7f0f0004;
        public static int w_next_navy_info = 0x7f0f0005;
        public static int w_today_info = 0x7f0f0006;

        private xml() {
        }
    }
}
