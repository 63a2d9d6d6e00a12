/*
 * Builds the login form body from a fetched login page and credentials.
 */
package gr.fentavan.services.elearning.components;

import okhttp3.FormBody;

import org.jsoup.nodes.Document;

public interface Interceptor {
    FormBody.Builder intercept(Document loginPage, String username, String password);
}
