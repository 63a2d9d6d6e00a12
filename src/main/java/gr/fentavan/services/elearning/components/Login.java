package gr.fentavan.services.elearning.components;

import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Base for per-university logins. Subclasses implement the three-argument request.
 */
public abstract class Login {

    protected University university;

    protected Login(University university) {
        this.university = university;
    }

    /**
     * request
     * <br>Returns a map with cookies used to authorize the user.
     * <code>username</code> and <code>password</code> are retrieved by using {@link University#options}.
     *
     * @return  acquired cookies
     * @throws  NotAuthorizedException
     *          Cookies could not be retrieved. Check your login details.
     */
    public Map<String, String> request() throws Exception {
        // A missing credential fails as NotAuthorizedException before the subclass request runs.
        String username = university.options.username;
        if (username == null)
            throw new NotAuthorizedException("username is null");
        String password = university.options.password;
        if (password == null)
            throw new NotAuthorizedException("password is null");
        // Existing cookies from Options are passed along and may be null.
        return request(username, password, university.options.cookies);
    }

    /**
     * request
     * <br>returns a map with cookies used to authorize the user
     *
     * @param   username
     *          The username which is used for logging in.
     * @param   password
     *          The password which is used for logging in.
     * @return  acquired cookies
     * @throws  NotAuthorizedException
     *          Cookies could not be retrieved. Check your login details.
     */
    protected abstract Map<String, String> request(String username, String password, Map<String, String> cookies) throws Exception;

    protected String base64(String base64) {
        // Decodes with the platform default charset. Malformed input throws
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(base64));
    }

    /**
     * Builds three digits, a dot, then two seven-digit numbers, e.g. "123.45678901234567" (3 + 1 +
     * 14 characters). The nextLong bounds keep every part free of leading zeros.
     */
    protected String generatePassport() {
        return "" + (ThreadLocalRandom.current().nextLong(100, 1000)) + '.' + ThreadLocalRandom.current().nextLong(1000000, 10000000) + ThreadLocalRandom.current().nextLong(1000000, 10000000);
    }
}
