/*
 * An exception type that keeps the failing step's name both as its message and in `stage`, along
 * with the underlying cause.
 */
package com.welrania.smsgateway.legacy;

import java.security.GeneralSecurityException;

/** A failure to obtain the store key; stage names the step, in [a-z_], for the diagnostic log. */
final class StorageKeyException extends GeneralSecurityException {
    final String stage;

    StorageKeyException(String stage, Throwable cause) {
        super(stage, cause);
        this.stage = stage;
    }
}
