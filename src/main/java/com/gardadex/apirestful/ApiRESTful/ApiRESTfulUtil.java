package com.gardadex.apirestful.ApiRESTful;

import android.util.Base64;

import com.gardadex.apirestful.Beans.RowrawRes;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers of the query, signing and frame code. A frame is the start line, a
 * "name: value" line per header, an empty line and the body, each line ending "\r\n".
 */
public class ApiRESTfulUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CL = "\r\n";

//  Joins a map as k=v&k2=v2, keys and values URL-encoded
    public static String buildParams(Map<String, Object> params) {
        // A space is "%20", not "+": getSign decodes the path's query with Uri, which keeps "+".
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(urlEncode(entry.getKey()).replace("+", "%20")).append("=")
                    .append(urlEncode(String.valueOf(entry.getValue())).replace("+", "%20"));
        }
        return builder.toString();
    }
//  URL-encodes in UTF-8
    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ApiRESTfulException(e.getMessage());
        }
    }
//  URL-encodes, leaving "/" as it is
    public static String urlEncodeExceptSlash(String str) {
        return urlEncode(str).replace("%2F", "/");
    }
//  Joins with the separator
    public static String listArrayToString(List<String> list, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    public static String listToString(List<String> list, char separator) {
        return listArrayToString(list, String.valueOf(separator));
    }

    public static String arrayToString(String[] array, String separator) {
        return listArrayToString(Arrays.asList(array), separator);
    }
//  The index of value, or -1
    public static int arrayIndexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
//  HMAC-SHA256 as hex text
    public static String encodeHmacSHA256(byte[] data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return LocalEncrpUtils.getHex(mac.doFinal(data));
    }
//  The MD5 digest in Base64 on one line (Content-Md5)
    public static String getMD5ToBase64(byte[] data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new ApiRESTfulException(e.getMessage());
        }
    }
//  A card id becomes one "/"-separated field of the Authorization value
    public static boolean isCardId(String cardId) {
        return cardId != null && cardId.matches("[A-Za-z0-9_-]+");
    }
//  One frame: start line, headers, empty line, body
    public static byte[] joinDataHeaderAndDataBody(String start, Map<String, String> headers, byte[] body) {
        StringBuilder head = new StringBuilder(start).append(CL);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            head.append(entry.getKey()).append(": ").append(entry.getValue()).append(CL);
        }
        byte[] headBytes = head.append(CL).toString().getBytes(UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(headBytes, 0, headBytes.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
//  The inverse of joinDataHeaderAndDataBody
    public static RowrawRes byteBufferDecode(ByteBuffer buffer) {
        byte[] raw = new byte[buffer.remaining()];
        buffer.get(raw);
        // ISO-8859-1 keeps one char a byte, so the index is the body's offset too.
        int headEnd = new String(raw, Charset.forName("ISO-8859-1")).indexOf(CL + CL);
        RowrawRes rowrawRes = new RowrawRes();
        rowrawRes.body = headEnd < 0 ? new byte[0] : Arrays.copyOfRange(raw, headEnd + 4, raw.length);
        headEnd = headEnd < 0 ? raw.length : headEnd;
        String[] lines = new String(raw, 0, headEnd, UTF_8).split(CL);
        rowrawRes.startSource = lines[0];
        String[] start = lines[0].split(" ", 3);
        if (start[0].contains("/")) {
            // "PROTO/x.y code text"
            rowrawRes.type = "response";
            protocolDecode(rowrawRes, start[0]);
            rowrawRes.status = start[1];
            rowrawRes.statusText = start.length > 2 ? start[2] : "";
        } else {
            // "METHOD path PROTO/x.y"
            rowrawRes.type = "request";
            rowrawRes.method = start[0];
            rowrawRes.path = start[1];
            protocolDecode(rowrawRes, start[2]);
        }
        for (int i = 1; i < lines.length; i++) {
            int index = lines[i].indexOf(":");
            if (index > 0) {
                rowrawRes.headers.put(lines[i].substring(0, index).trim(), lines[i].substring(index + 1).trim());
                rowrawRes.headersRaw.add(lines[i]);
            }
        }
        return rowrawRes;
    }

    private static void protocolDecode(RowrawRes rowrawRes, String protocol) {
        int index = protocol.indexOf("/");
        rowrawRes.protocol = protocol.substring(0, index);
        String[] version = protocol.substring(index + 1).split("\\.");
        rowrawRes.version = new Integer[]{Integer.valueOf(version[0]), Integer.valueOf(version[1])};
    }
}
