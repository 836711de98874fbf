package com.welrania.smsgateway.legacy;

/** Build-time settings handed in by the application; the base URL may point elsewhere for a run. */
public final class LegacyConfig {
    final String baseUrl, registrationUrl, variant, versionName;
    final int minApi, maxApi;
    final boolean debug, realSms, testHttp;

    public LegacyConfig(String baseUrl, String registrationUrl, String variant, String versionName,
                        int minApi, int maxApi, boolean debug, boolean realSms, boolean testHttp) {
        this.baseUrl = baseUrl;
        this.registrationUrl = registrationUrl;
        this.variant = variant;
        this.versionName = versionName;
        this.minApi = minApi;
        this.maxApi = maxApi;
        this.debug = debug;
        this.realSms = realSms;
        this.testHttp = testHttp;
    }

    boolean supports(int api) {
        return minApi <= api && api <= maxApi;
    }

    String wireVersion() {
        return versionName + "-" + variant;
    }
}
