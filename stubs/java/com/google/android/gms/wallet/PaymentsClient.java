// Stand-in for Google Pay (play-services-wallet, not served): there is no Google account or card
// here, so it answers unpaid (not ready to pay, payment fails) unless a test sets testPaymentData.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    // Set only by tests: the PaymentData JSON the payer "chooses"; null means Google Pay is not
    // available.
    public static volatile String testPaymentData = null;

    PaymentsClient() {
    }

    /**
     * The request is ignored. Only testPaymentData decides.
     */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(testPaymentData != null);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        String json = testPaymentData;
        if (json == null) {
            return Tasks.forException(new ApiException(new Status(AutoResolveHelper.STATUS_ERROR, "Google Pay is not available")));
        }
        return Tasks.forResult(new PaymentData(json));
    }
}
