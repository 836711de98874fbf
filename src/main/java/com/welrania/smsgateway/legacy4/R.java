package com.welrania.smsgateway.legacy4;

public final class R {
    private R() {
    }
}
