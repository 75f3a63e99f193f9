package com.bramelor.dialervault;

public final class R {
    private R() {}

    public static final class color {
        public static int dialer_key_dark = 0x7f020006;
        public static int dialer_key_light = 0x7f020007;
        public static int dialer_green = 0x7f020004;
        public static int dialer_green_dark = 0x7f020005;
        public static int dialer_surface_light = 0x7f020009;
        public static int dialer_surface_dark = 0x7f020008;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090002;
        public static int app_full_name = 0x7f090001;
        public static int call = 0x7f090003;
        public static int first_time_setup_title = 0x7f090014;
        public static int first_time_setup_desc = 0x7f090013;
        public static int decoy_vault_title = 0x7f09000d;
        public static int vault_title = 0x7f090061;
        public static int vault_empty_title = 0x7f090060;
        public static int vault_empty_desc = 0x7f09005f;
        public static int export_photo = 0x7f090012;
        public static int delete_photo = 0x7f090010;
        public static int import_photos = 0x7f090015;

        private string() {}
    }

    public static final class style {
        public static int Theme_DialerVault = 0x7f0a000a;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }
}
