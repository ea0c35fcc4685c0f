/*
 * Builds a request signature by chaining HMAC-SHA256. A key made from a fixed prefix plus the
 * secret is hashed with the expiration date, and each digest becomes the key for the next step:
 * the request name, then every argument in the order added. Builder methods set these values and
 * return this, and sign encodes the final 32-byte digest as URL-safe Base64.
 */
package com.velnemex.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Create secure requests.
 *
 */
public class RequestSigner {
    private static final String SHA256 = "HmacSHA256";
    private static final String PREFIX = "AMTV1";

    private String _requestName;
    /**
     * Arguments accumulate and are never cleared, so their order fixes the signature; swapping two
     * withArgument calls gives a different result.
     */
    private List<String> _requestArgs = new ArrayList<String>();
    private String _expiration;
    private String _secret;

    public RequestSigner(String secret) {
        _secret = secret;
    }

    /**
     * Set the expiration to the given calendar's date.
     */
    public RequestSigner expires(Calendar cal) {
        return expires(cal.getTime());
    }

    /**
     * yyyyMMdd expiration
     */
    public RequestSigner expires(String date) {
        _expiration = date;
        return this;
    }

    public RequestSigner expires(Date d) {
        // Produces eight digits of year, month and day in the default time zone, so the same Date
        // can give a different day on devices in other zones.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        return expires(df.format(d));
    }

    /**
     * For live requests use forLiveRequest, which also adds the channel id.
     */
    protected RequestSigner forRequest(String name) {
        _requestName = name;
        return this;
    }

    public RequestSigner forLiveRequest(int channelId) {
        return forRequest("live").withArgument(String.valueOf(channelId));
    }

    public RequestSigner withArgument(String arg) {
        _requestArgs.add(arg);
        return this;
    }

    public RequestSigner onDevice(boolean isTablet){
    	if(isTablet){
    		return withArgument("tablet");
    	} else {
    		return withArgument("phone");
    	}
    }
    
    public RequestSigner onAndroid() {
        return withArgument("android");
    }

    private byte[] hmacSHA256(String data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, UnsupportedEncodingException {
        Mac mac = Mac.getInstance(SHA256);
        mac.init(new SecretKeySpec(key, SHA256));

        return mac.doFinal(data.getBytes("UTF8"));
    }

    private String encodeWithURLSafeBase64(byte[] data) {
        // Neither NO_PADDING nor NO_WRAP is passed, so the 32-byte digest encodes to 44 characters
        // including padding, followed by a line terminator.
        return Base64.encodeToString(data, Base64.URL_SAFE);
    }


    public String sign() {
        // These checks run only when assertions are enabled. Otherwise a null expiration or name
        // reaches getBytes, the exception is caught below, and sign returns null.
        assert _secret!=null;
        assert _expiration!=null;
        assert _requestName!=null;

        String signed = null;
        try {
            byte[] key = (PREFIX+_secret).getBytes("UTF8");
            key = hmacSHA256(_expiration, key);
            key = hmacSHA256(_requestName, key);

            for(String arg : _requestArgs)
                key = hmacSHA256(arg, key);

            signed = encodeWithURLSafeBase64(key);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return signed;
    }
}
