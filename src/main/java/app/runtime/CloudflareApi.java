package app.runtime;

public final class CloudflareApi {

    // Shared libraries that node is linked against: {name node expects, file in the native
    // library directory}. The APK only installs native files named lib*.so, so versioned names
    // are linked back to them by PanelService.nodeCommand.
    public static final String[][] LIBRARY_ALIASES = {
        {"libc++_shared.so", "libc++_shared.so"},
        {"libz.so.1", "libz1.so"},
        {"libcrypto.so.3", "libcrypto3.so"},
        {"libssl.so.3", "libssl3.so"},
        {"libicudata.so.76", "libicudata76.so"},
        {"libicuuc.so.76", "libicuuc76.so"},
        {"libicui18n.so.76", "libicui18n76.so"},
        {"libcares.so.2", "libcares2.so"},
        {"libuv.so.1", "libuv1.so"},
        {"libnghttp2.so.14", "libnghttp2_14.so"},
        {"libbrotlicommon.so.1", "libbrotlicommon1.so"},
        {"libbrotlidec.so.1", "libbrotlidec1.so"},
        {"libbrotlienc.so.1", "libbrotlienc1.so"},
        {"libsqlite3.so.0", "libsqlite3_0.so"},
    };

    private CloudflareApi() {
    }
}
