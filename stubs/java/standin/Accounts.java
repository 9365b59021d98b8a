/*
 * The users and tokens of the cloud stand-in (CloudStandIn), kept in memory. A login or a refresh
 * issues a pair of tokens; a refresh retires the pair it was made from, and an access token also
 * retires once it is older than the access-token lifetime. Refusals are CloudStandIn.Refused (400).
 */
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Accounts {
    /** The AWS region the SDK signs in to; a broker identity id is "<region>:<uuid>". */
    private static final String REGION = "ap-northeast-1";

    private static final class User {
        final String id = UUID.randomUUID().toString();
        final String identityId = REGION + ":" + UUID.randomUUID();
        final String email;
        String displayName;
        String password;

        User(String email, String displayName, String password) {
            this.email = email;
            this.displayName = displayName;
            this.password = password;
        }
    }

    /** One login: an access token and the refresh token that replaces both. */
    private static final class Session {
        final String userId;
        final String accessToken = "at-" + randomToken();
        final String refreshToken = "rt-" + randomToken();
        final long issuedAt = System.currentTimeMillis();

        Session(String userId) {
            this.userId = userId;
        }
    }

    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, Session> sessionsByAccessToken = new HashMap<>();
    private final Map<String, Session> sessionsByRefreshToken = new HashMap<>();
    private long accessTokenLifetimeMillis = 60 * 60 * 1000L;

    void setAccessTokenLifetimeMillis(long millis) {
        accessTokenLifetimeMillis = millis;
    }

    /** Creates the account and answers its user id. */
    String register(String email, String displayName, String password) {
        if (email.isBlank() || password.isEmpty()) {
            throw new CloudStandIn.Refused("email and password are required");
        }
        if (usersByEmail.containsKey(emailKey(email))) {
            throw new CloudStandIn.Refused("email already registered");
        }
        String name = displayName.isBlank() ? email.trim().split("@")[0] : displayName;
        User user = new User(email.trim(), name, password);
        usersById.put(user.id, user);
        usersByEmail.put(emailKey(email), user);
        return user.id;
    }

    JsonObject login(String email, String password) {
        User user = usersByEmail.get(emailKey(email));
        if (user == null || !user.password.equals(password)) {
            throw new CloudStandIn.Refused("wrong email or password");
        }
        return newSession(user.id);
    }

    JsonObject refresh(String refreshToken) {
        Session old = sessionsByRefreshToken.remove(refreshToken);
        if (old == null) {
            throw new CloudStandIn.Refused("invalid refresh token");
        }
        sessionsByAccessToken.remove(old.accessToken);
        return newSession(old.userId);
    }

    /** The user an access token belongs to, or null when the token is unknown or retired. */
    String userOf(String accessToken) {
        Session session = sessionsByAccessToken.get(accessToken);
        if (session == null) {
            return null;
        }
        if (System.currentTimeMillis() - session.issuedAt > accessTokenLifetimeMillis) {
            sessionsByAccessToken.remove(accessToken);
            return null;
        }
        return session.userId;
    }

    void checkEmailKnown(String email) {
        if (!usersByEmail.containsKey(emailKey(email))) {
            throw new CloudStandIn.Refused("no account with that email");
        }
    }

    boolean exists(String userId) {
        return usersById.containsKey(userId);
    }

    /** The id of the user with that email, or null. */
    String idOf(String email) {
        User user = usersByEmail.get(emailKey(email));
        return user == null ? null : user.id;
    }

    String emailOf(String userId) {
        return usersById.get(userId).email;
    }

    JsonObject userJson(String userId) {
        User user = usersById.get(userId);
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.id);
        json.addProperty("email", user.email);
        json.addProperty("display_name", user.displayName);
        return json;
    }

    JsonObject rename(String userId, String displayName) {
        if (displayName.isBlank()) {
            throw new CloudStandIn.Refused("display_name is empty");
        }
        usersById.get(userId).displayName = displayName;
        return userJson(userId);
    }

    /** Tokens stay valid: the app logs out by itself after a change. */
    void changePassword(String userId, String oldPassword, String newPassword) {
        User user = usersById.get(userId);
        if (!user.password.equals(oldPassword)) {
            // The app compares this exact text (ChangeUserPasswordFragment).
            throw new CloudStandIn.Refused("密碼錯誤");
        }
        if (newPassword.isEmpty()) {
            throw new CloudStandIn.Refused("new_password is empty");
        }
        user.password = newPassword;
    }

    /** The identity and token the SDK signs in to the MQTT broker with. */
    JsonObject brokerToken(String userId) {
        JsonObject json = new JsonObject();
        json.addProperty("IdentityId", usersById.get(userId).identityId);
        json.addProperty("Token", "broker-" + randomToken());
        return json;
    }

    private JsonObject newSession(String userId) {
        Session session = new Session(userId);
        sessionsByAccessToken.put(session.accessToken, session);
        sessionsByRefreshToken.put(session.refreshToken, session);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", session.accessToken);
        json.addProperty("refresh_token", session.refreshToken);
        return json;
    }

    private static String emailKey(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
