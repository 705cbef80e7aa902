/*
 * Checks the ApiRESTfulUtil and LocalEncrpUtils helpers. A frame built by
 * joinDataHeaderAndDataBody is decoded back with byteBufferDecode, which reads its start line as
 * either a request or a response. The hash helpers are compared with fixed expected strings, and
 * parameter encoding, path encoding and card-id checks are tested on sample inputs. DES and AES
 * encryption must each survive a round trip. Each test builds its own inputs, so no state is
 * shared between them.
 */
package com.gardadex.apirestful.ApiRESTful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardadex.apirestful.Beans.RowrawRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiRESTfulUtilTest {

    @Test
    public void requestAndResponseFramesRoundTrip() {
        // LinkedHashMap keeps insertion order, so the headers reach the frame in this order, which
        // the startsWith check and the headersRaw list below rely on.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("request_id", "r-1");
        // This header value itself contains ": ", so the decoder must split a header line only at
        // its first ": ". The map equality below shows the value comes back whole.
        headers.put("headers", "{\"Host\":\"a: b\"}");
        // The body contains a blank line of its own, so decoding must end the header block at the
        // first blank line and keep everything after it, byte for byte.
        byte[] body = "x=1\r\n\r\ny=2".getBytes();
        byte[] frame = ApiRESTfulUtil.joinDataHeaderAndDataBody("GET /echo?q=1 APIMODELPROXY/1.0", headers, body);
        // The frame starts with the start line and then each header as "name: value" followed by
        // CRLF, in map order.
        assertTrue(new String(frame).startsWith("GET /echo?q=1 APIMODELPROXY/1.0\r\nrequest_id: r-1\r\n"));

        // The start line is method, path and PROTOCOL/major.minor, so it decodes as "request". The
        // path keeps its query, and "1.0" becomes the Integer array {1, 0}.
        RowrawRes request = ApiRESTfulUtil.byteBufferDecode(ByteBuffer.wrap(frame));
        assertEquals("request", request.type);
        assertEquals("GET", request.method);
        assertEquals("/echo?q=1", request.path);
        assertEquals("APIMODELPROXY", request.protocol);
        assertArrayEquals(new Integer[]{1, 0}, request.version);
        assertEquals(headers, request.headers);
        assertEquals(Arrays.asList("request_id: r-1", "headers: {\"Host\":\"a: b\"}"), request.headersRaw);
        assertArrayEquals(body, request.body);

        // This start line begins with PROTOCOL/version, so it decodes as "response". The status
        // stays a string, "404", and statusText takes the rest of the line, so "Not Found" keeps
        // its space.
        RowrawRes response = ApiRESTfulUtil.byteBufferDecode(ByteBuffer.wrap(
                ApiRESTfulUtil.joinDataHeaderAndDataBody("PUSH/2.1 404 Not Found", new LinkedHashMap<String, String>(), new byte[0])));
        assertEquals("response", response.type);
        assertEquals("PUSH/2.1 404 Not Found", response.startSource);
        assertEquals("PUSH", response.protocol);
        assertArrayEquals(new Integer[]{2, 1}, response.version);
        assertEquals("404", response.status);
        assertEquals("Not Found", response.statusText);
        // With no headers and an empty body, the decoder gives an empty map and a zero-length
        // array rather than null.
        assertTrue(response.headers.isEmpty());
        assertEquals(0, response.body.length);
    }

    @Test
    public void hashesMatchKnownValues() throws Exception {
        // RFC 4231, test case 1
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        // encodeHmacSHA256 returns the MAC as upper-case hex.
        assertEquals("B0344C61D8DB38535CA8AFCEAF0BF12B881DC200C9833DA726E9376C2E32CFF7",
                ApiRESTfulUtil.encodeHmacSHA256("Hi There".getBytes(), key));
        // MD5("abc") = 900150983cd24fb0d6963f7d28e17f72
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", ApiRESTfulUtil.getMD5ToBase64("abc".getBytes()));
        // Each byte becomes two upper-case hex digits, and the sign of 0xA0 does not widen it to
        // more digits.
        assertEquals("1FA0", LocalEncrpUtils.getHex(new byte[]{0x1F, (byte) 0xA0}));
    }

    @Test
    public void paramsAndCardIds() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a b", "1/2&3");
        params.put("c", 4);
        // Keys and values are percent-encoded, with a space as %20, '/' as %2F and '&' as %26. The
        // Integer 4 is written as text, and pairs are joined by '&' with no trailing separator.
        assertEquals("a%20b=1%2F2%263&c=4", ApiRESTfulUtil.buildParams(params));
        // An empty map gives an empty string.
        assertEquals("", ApiRESTfulUtil.buildParams(new LinkedHashMap<String, Object>()));
        // Slashes are kept as they are while '?' is still encoded.
        assertEquals("/a/b%3Fc", ApiRESTfulUtil.urlEncodeExceptSlash("/a/b?c"));
        // Letters, digits, '_' and '-' pass, while a '/' or an empty string fails.
        assertTrue(ApiRESTfulUtil.isCardId("device_01-A"));
        assertFalse(ApiRESTfulUtil.isCardId("a/b"));
        assertFalse(ApiRESTfulUtil.isCardId(""));
    }

    @Test
    public void desAndAesRoundTrip() throws Exception {
        for (int algorithm : new int[]{LocalEncrpUtils.ALGORIGHM_DES, LocalEncrpUtils.ALGORIGHM_AES}) {
            // A fresh instance is made and init is called before any encrypt or decrypt call for
            // each algorithm.
            LocalEncrpUtils util = new LocalEncrpUtils();
            util.init(algorithm);
            String sealed = util.encryptBase64String("会话 key");
            // The ASCII part of the input must not show through in the Base64 output.
            assertFalse(sealed.contains("key"));
            // Encrypting the same text twice with one instance gives the same result, so the
            // output is deterministic per instance.
            assertEquals(sealed, util.encryptBase64String("会话 key"));
            // Decryption restores the text, including its non-ASCII characters.
            assertEquals("会话 key", util.decryptBase64String(sealed));
            // The raw byte methods must round-trip as well, not just the Base64 string methods.
            assertArrayEquals(new byte[]{1, 2, 3}, util.decrypt(util.encrypt(new byte[]{1, 2, 3})));
        }
    }
}
