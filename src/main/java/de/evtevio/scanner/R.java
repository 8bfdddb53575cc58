package de.evtevio.scanner;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int allow_frontcamera = 2130968630;
        public static int decode_interval = 2130968923;
        public static int reticle_color = 2130969568;
        public static int reticle_fraction = 2130969569;
        public static int use_flash = 2130969917;

        private attr() {
        }
    }

    public static final class id {
        public static int camera_preview = 2131362485;
        public static int reticle = 2131365097;

        private id() {
        }
    }

    public static final class layout {
        public static int scanner = 2131558758;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131886123;

        private string() {
        }
    }

    public static final class styleable {
        public static int ScannerView_allow_frontcamera = 0;
        public static int ScannerView_decode_interval = 1;
        public static int ScannerView_reticle_color = 2;
        public static int ScannerView_reticle_fraction = 3;
        public static int ScannerView_use_flash = 4;
        public static int[] ScannerView = new int[]{2130968630, 2130968923, 2130969568, 2130969569, 2130969917};

        private styleable() {
        }
    }
}
