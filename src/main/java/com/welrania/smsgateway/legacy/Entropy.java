package com.welrania.smsgateway.legacy;

import java.security.SecureRandom;

final class Entropy extends SecureRandom {
    static byte[] bytes(int n) {
        byte[] out = new byte[n];
        new Entropy().nextBytes(out);
        return out;
    }
}
