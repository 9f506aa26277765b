/*
 * Reads a whole input stream into one string, closing the stream afterwards, and returns an empty
 * string for a null stream.
 */
package com.renravo.Tools.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {
    public static String readStreamToString(InputStream in) throws IOException {
        String str = "";

        if (in != null) {
            StringBuilder out = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                // readLine strips line terminators and nothing is added between lines, so
                // multi-line text comes back joined into one line.
                while ((line = reader.readLine()) != null)
                    out.append(line);

                reader.close();
            } finally {
                // The finally closes the stream even when reading throws, and the IOException
                // still reaches the caller.
                in.close();
            }
            str = out.toString();
        }
        return str;
    }
}
