/*
 * Checks RequestSigner's live signature by computing the expected value directly. Starting from
 * AMTV1 followed by the secret as key, each part is HMAC-SHA256'd in turn, with the previous
 * result as the next key. The final bytes are encoded as URL-safe Base64. The test also checks
 * that builder call order changes the signature and that a missing expiration yields null.
 */
package com.velnemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live-stream URL's signature: an HMAC chain over expiration, "live", channel, screen, system. */
@RunWith(RobolectricTestRunner.class)
public class RequestSignerTest {

    /**
     * Returns the HMAC-SHA256 of the UTF-8 bytes of data under key.
     */
    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes("UTF-8"));
    }

    @Test
    public void liveSignatureChainsEachPartInOrder() throws Exception {
        byte[] key = "AMTV1secret".getBytes("UTF-8");
        // Chains in this exact order: expiration, live, channel 16, tablet for onDevice(true),
        // then android.
        for (String part : new String[] {"20261217", "live", "16", "tablet", "android"})
            key = hmac(key, part);
        // Only URL_SAFE is passed, so the trailing newline that android.util.Base64 adds without
        // NO_WRAP is part of the expected string.
        String expected = android.util.Base64.encodeToString(key, android.util.Base64.URL_SAFE);

        String signed = new RequestSigner("secret").expires("20261217").forLiveRequest(16)
                .onDevice(true).onAndroid().sign();
        assertEquals(expected, signed);

        String reordered = new RequestSigner("secret").expires("20261217").forLiveRequest(16)
                .onAndroid().onDevice(true).sign();
        // Swapping onAndroid and onDevice changes the result, so the parts are chained in call
        // order.
        org.junit.Assert.assertNotEquals(signed, reordered);
    }

    @Test
    public void missingExpirationGivesNoSignature() {
        // Without expires, sign returns null.
        assertNull(new RequestSigner("secret").forLiveRequest(16).sign());
    }
}
