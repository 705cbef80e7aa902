/*
 * Declares a byte codec: encode and decode write their output to a stream, and a second decode
 * takes its input as a String.
 */
package com.gardadex.apirestful.ApiRESTful;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {
    public int encode (byte[] data, int offset, int length, OutputStream out)
      throws IOException;

    public int decode (byte[] data, int offset, int length, OutputStream out)
      throws IOException;

    public int decode (String data, OutputStream out)
      throws IOException;
}
