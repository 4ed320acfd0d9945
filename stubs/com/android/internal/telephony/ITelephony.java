// Compile-time copy of the platform's internal phone interface, with the one method the service
// calls. At run time the platform's own ITelephony is loaded instead.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
