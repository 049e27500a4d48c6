package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the user registry behind WebSphere's WSLogin: the users of
 * the file users.properties beside this class, each with password, security
 * name and group IDs.
 */
public final class UserRegistry {

    private static final Properties users = new Properties();

    static {
        try (InputStream in = UserRegistry.class.getResourceAsStream("users.properties")) {
            users.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UserRegistry() { }

    /**
     * Gets a field of a registered user.
     *
     * @param userId the user ID.
     * @param index 0 for the password, 1 for the security name, 2 for the group IDs.
     * @return the field, or null if the user is not registered.
     */
    private static String field(String userId, int index) {
        String entry = (userId == null) ? null : users.getProperty(userId);
        return (entry == null) ? null : entry.split("\\|", -1)[index];
    }

    public static boolean isRegistered(String userId) {
        return field(userId, 0) != null;
    }

    public static boolean checkPassword(String userId, String password) {
        String expected = field(userId, 0);
        return (expected != null) && expected.equals(password);
    }

    public static String getSecurityName(String userId) {
        return field(userId, 1);
    }

    public static List<String> getGroupIds(String userId) {
        return Arrays.asList(field(userId, 2).split(";"));
    }
}
