package com.welrarex.middleware;

import com.welrarex.middleware.core.Engine;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.welrarex.middleware";
    public static final String BUILD_TYPE = "debug";

    public static final int VersionCode = 10;
    public static final String VersionName = "3.1.6";

    public static final String assetsModelMd5 = "734B218469F7D6E3F93E6843AE31B066";

    public static final Engine engine = Engine.MNN;

    public static final String pid = "03";
}
