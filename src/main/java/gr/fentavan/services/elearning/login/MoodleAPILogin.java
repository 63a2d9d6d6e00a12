package gr.fentavan.services.elearning.login;

import gr.fentavan.services.elearning.components.Login;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.cookieRequester.MoodleAPI;

import java.util.Map;

/**
 * Signs in through the Moodle mobile app web service; the request itself is made by {@link MoodleAPI}.
 */
public class MoodleAPILogin extends Login {

    public MoodleAPILogin(University university) {
        super(university);
    }

    /**
     * @return a Map that includes the web service "token"
     */
    @Override
    protected Map<String, String> request(String username, String password, Map<String, String> userCookies) throws Exception {
        return new MoodleAPI(university).request();
    }
}
