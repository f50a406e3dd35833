// Stand-in for the app's server (not the real one): the in-memory records and the detail lookup
// tables (gender, sexual_preference, body_type, ...).
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Model {
    private Model() {}

    static final class User {
        int id;
        String username, email, password, facebookId, googleId, birthDate;
        int gender, sexualPreference;
        int userStatus;              // 0 inactive (awaiting activation), 1 active
        String activationCode;
        boolean disabled;
        String disableReason;
        Double lat, lon;             // null = unknown
        long lastActivity;           // epoch ms, 0 = never
        long created;
        int talkative;
        int searchDistance = Api.DEFAULT_SEARCH_DISTANCE;
        int filterMale = 1, filterFemale = 1, filterTransgender = 1;
        final Map<String, Integer> settings = new LinkedHashMap<>();
        String firebaseToken, deviceId, osType, version;
        final TreeMap<Integer, String> photos = new TreeMap<>(); // photo_order -> file name
        Integer profileOrder;                                    // photo_order of the profile photo

        User() {
            for (String k : Api.NOTIFICATION_SETTINGS) settings.put(k, 1);
        }

        String profilePhoto() { return profileOrder == null ? null : photos.get(profileOrder); }
    }

    static final class Match {
        final int a, b;              // a < b
        final long created, seq;
        boolean newForA = true, newForB = true;
        Match(int a, int b, long created, long seq) { this.a = a; this.b = b; this.created = created; this.seq = seq; }
        boolean isNewFor(int u) { return u == a ? newForA : newForB; }
        void seenBy(int u) { if (u == a) newForA = false; else newForB = false; }
    }

    static final class Visit {
        final int visitor, visited;
        long date, seq;
        boolean isNew;
        Visit(int visitor, int visited) { this.visitor = visitor; this.visited = visited; }
    }

    static final class ConvRequest {
        int id, from, to;
        String message;
        boolean isNew = true;
        long date;
    }

    static final class Msg {
        int id, sender, type;
        String message, mediaUrl, gifUrl, gifOriginalUrl, gifOriginalMp4Url;
        int mediaLifetime;
        Double lat, lon;
        long date;
    }

    static final class Conversation {
        int id, a, b;                // the user pair, a < b
        boolean approved = true;
        long created, touched;       // touched: sequence number of the latest activity (creation or message)
        final Map<Integer, Long> readAt = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
        int other(int me) { return me == a ? b : a; }
        long lastDate() { return msgs.isEmpty() ? created : msgs.get(msgs.size() - 1).date; }
    }

    static final class LiveMsg {
        int id, userId, type;
        String message, locale;
        Double lat, lon;
        long date;
    }

    static final class Event {
        int id, categoryId;
        String name, shortDescription, description, placeId, placeName, placeAddress, placeCountry, cover;
        double lat, lon;
        long start, finish, created;
    }

    /** Lookup tables: field -> (code -> description). Table name is field + "_descriptions". */
    static final Map<String, Map<Integer, String>> LOOKUPS = new LinkedHashMap<>();

    static {
        table("gender", "Male", "Female", "Transgender");
        table("sexual_preference", "Heterosexual", "Homosexual", "Bisexual", "Other");
        table("looking_for", "Friendship", "Chat", "Dating", "Relationship", "Marriage");
        table("body_type", "Slim", "Athletic", "Average", "Curvy", "Muscular", "Large");
        table("sign", "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio",
                "Sagittarius", "Capricorn", "Aquarius", "Pisces");
        table("eye_color", "Brown", "Blue", "Green", "Hazel", "Grey", "Black");
        table("hair_color", "Black", "Brown", "Blonde", "Red", "Grey", "White", "Bald");
        table("body_hair", "None", "Little", "Average", "Hairy");
        table("smoking", "Never", "Sometimes", "Regularly", "Trying to quit");
        table("using_alcohol", "Never", "Socially", "Regularly");
        table("race_type", "Asian", "Black", "Hispanic / Latino", "Middle Eastern", "Native American",
                "Pacific Islander", "White", "Mixed", "Other");
    }

    private static void table(String field, String... names) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) m.put(i + 1, names[i]);
        LOOKUPS.put(field, m);
    }

    /** Description for a code, or null when the code is 0 or unknown. */
    static String describe(String field, int code) {
        return code == 0 ? null : LOOKUPS.get(field).get(code);
    }

    /** The int code fields of a user, by lookup field name; no app path sets the other details, so they are 0. */
    static int code(User u, String field) {
        return switch (field) {
            case "gender" -> u.gender;
            case "sexual_preference" -> u.sexualPreference;
            default -> 0;
        };
    }

    /** Sets the codes the app updates (user/updategender, user/updatesexualpreference). */
    static void setCode(User u, String field, int v) {
        switch (field) {
            case "gender" -> u.gender = v;
            case "sexual_preference" -> u.sexualPreference = v;
            default -> throw new IllegalArgumentException(field);
        }
    }
}
