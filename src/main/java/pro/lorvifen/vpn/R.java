package pro.lorvifen.vpn;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_vpn_app = 0x7f070098;

        private drawable() {
        }
    }

    public static final class id {
        public static int connectButton = 0x7f08006c;
        public static int disconnectButton = 0x7f080089;
        public static int serverInput = 0x7f080165;
        public static int statusView = 0x7f080182;
        public static int tokenInput = 0x7f0801aa;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int connect = 0x7f0e002f;
        public static int disconnect = 0x7f0e0030;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LorvifenVpnMvp = 0x7f0f0227;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f110000;

        private xml() {
        }
    }
}
