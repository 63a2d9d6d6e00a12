/*
 * Caller settings shared by the whole service; every field starts null, and the service fills
 * userAgent when unset.
 */
package gr.fentavan.services.elearning.components;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class Options {
    public String university = null;
    public String username = null;
    public String password = null;
    public Map<String, String> cookies = null;
    public String userAgent = null;
    public SSLSocketFactory sslSocketFactory = null;
}
