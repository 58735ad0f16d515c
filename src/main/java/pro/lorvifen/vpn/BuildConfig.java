package pro.lorvifen.vpn;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.vpn";
    public static final String BUILD_TYPE = "release";
    public static final String DEFAULT_SERVER_URL = "wss://vpn-host.example/server/great/con"; // сервер по умолчанию

    // Semantic Versioning: MAJOR.MINOR.PATCH
    public static final String VERSION_NAME = "0.0.68";
    public static final int VERSION_CODE = 69;

    public static final boolean IS_TEST_BUILD = false;
    public static final String UPDATE_JSON_URL = "https://vpn-host.example/downloads/latest.json";
    public static final boolean DEBUG = false;
}
