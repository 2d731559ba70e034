package app.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

public abstract class TextResponseHandler extends AsyncHttpResponseHandler {

    /**
     * Creates a new handler that decodes response strings with the given encoding
     *
     * @param encoding result string encoding, see {@link String#String(byte[], String)}
     */
    public TextResponseHandler(String encoding) {
        setCharset(encoding);
    }

    /**
     * A null body gives null. An unsupported encoding is logged and also gives null.
     */
    public static String decodeBody(byte[] responseBody, String encoding) {
        try {
            String decodedBody = responseBody == null ? null : new String(responseBody, encoding);
            // Strip a leading byte order mark
            if (decodedBody != null && decodedBody.startsWith("\uFEFF")) {
                return decodedBody.substring(1);
            }
            return decodedBody;
        } catch (UnsupportedEncodingException e) {
            AsyncHttpClient.log.e("TextHttpRH", "Encoding response into string failed", e);
            return null;
        }
    }


}
