package gr.fentavan.services.elearning.login;

import gr.fentavan.services.elearning.components.Login;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.cookieRequester.EClassAPI;

import java.util.Map;

/**
 * Signs in through the eClass mobile API; the request itself is made by {@link EClassAPI}.
 */
public class EClassAPILogin extends Login {

    public EClassAPILogin(University university) {
        super(university);
    }

    /**
     * @return a Map that includes the session id as "token"
     */
    @Override
    protected Map<String, String> request(String username, String password, Map<String, String> userCookies) throws Exception {
        return new EClassAPI(university).request();
    }
}
