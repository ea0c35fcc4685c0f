/*
 * Builds a signed playlist URI for one stream. Each getSource call makes a fresh token from the
 * app id, media id, current time in seconds and a small random number. It appends the stream key,
 * hashes the result with SHA-1, and puts the URL-encoded token and hex signature into the template
 * along with the stream id. The video() factory sets the title, media id and stream id.
 */
package com.velnemex.telestar.model;

import android.net.Uri;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TVProgramVideo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;

    private int mdid;
    private String psid;
    private URL source;

    private static final String PARIS_STREAM_APPID = "YOUR_PARIS_STREAM_APP_ID";
    private static final String PARIS_STREAM_KEY = "YOUR_PARIS_STREAM_KEY";

    /**
     * "%%" yields a literal percent sign, so the token and signature are joined by an encoded
     * separator inside one query value.
     */
    private static final String PARIS_STREAM_URL_TEMPLATE = "http://lb.streamer.paristream.net/uniquev/smil:%s.smil/playlist.m3u8?ps_t=%s%%7C%s";

    /**
     * Four parts separated by '|', with ",v" after the media id. The last part ranges from
     * 10000000 to 10000008, since (int)(Math.random() * 9) is 0 to 8.
     */
    private String unsignedToken() {
        return String.format("%s|%d,v|%d|%d", PARIS_STREAM_APPID, mdid, System.currentTimeMillis() / 1000,
                (10000000 + (int) (Math.random() * 9)));
    }

    private Uri sourceWithUnsignedToken(String unsignedToken) {

        String SHA1_res = null;
        // The signature is the SHA-1 of the unsigned token followed by the stream key
        String signedToken = String.format("%s%s", unsignedToken, PARIS_STREAM_KEY);
        Uri src_url = null;

        // Any failure in hashing or encoding is printed and leaves the result null, so getSource
        // can return null.
        try {

            SHA1_res = AeSimpleSHA1.SHA1(signedToken);
            src_url = Uri.parse(String.format(PARIS_STREAM_URL_TEMPLATE, psid, URLEncoder.encode(unsignedToken, "UTF-8"),
                    URLEncoder.encode(SHA1_res, "UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return src_url;
    }

    public Uri getSource() {
        return sourceWithUnsignedToken(unsignedToken());
    }

    private static final int CC_SHA1_DIGEST_LENGTH = 20;
    private static final char TOKEN_SEPARATOR = '|';

    private static class AeSimpleSHA1 {
        /**
         * Emits two lowercase hex digits per byte, high nibble first, so 0x3F gives "3f" and a
         * 20-byte SHA-1 digest gives 40 characters. Masking with 0x0F after the shift keeps only
         * the nibble, even for negative bytes.
         */
        private static String convertToHex(byte[] data) {
            StringBuilder buf = new StringBuilder();
            for (byte aData : data) {
                int halfbyte = (aData >>> 4) & 0x0F;
                int two_halfs = 0;
                do {
                    buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                    halfbyte = aData & 0x0F;
                } while (two_halfs++ < 1);
            }
            return buf.toString();
        }

        public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 gives one byte per character, so text.length() equals the byte count.
            // Characters outside that set become '?'.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();
            return convertToHex(sha1hash);
        }

    }

    public static TVProgramVideo video(String src_title, int media_id, String parisStream_id) {
        TVProgramVideo plv = new TVProgramVideo();
        plv.title = src_title;
        plv.mdid = media_id;
        plv.psid = parisStream_id;
        return plv;
    }

    @Override
    public String toString() {
        return String.format("<TVProgramVideo title:%s md-id:%d ps-id:'%s'>", title, mdid, psid);
    }
}
