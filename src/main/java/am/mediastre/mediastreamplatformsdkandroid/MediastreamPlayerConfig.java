/*
 * Holds the settings for one player session and turns some of them into URL query strings. The
 * constructors chain, so every instance gets an empty ad parameter list. getUrlQueryString reads
 * the access token and customer ID. getAdQueryString appends the custom ad pairs in the order they
 * were added.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.util.ArrayList;

public class MediastreamPlayerConfig {
    /**
     * Each constant overrides toString, so concatenating a type yields the string returned here
     * rather than the constant name.
     */
    public enum PlayerType {
        LIVE {
            @Override
            public String toString() {
                return "live-stream-playlist";
            }
        },
        VOD {
            @Override
            public String toString() {
                return "video";
            }
        }
    }

    public enum Environment {
        QA,
        PRODUCTION
    }

    private class AdParameter {
        public String key = null;
        public String value = null;

        public AdParameter(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public Environment environment = Environment.PRODUCTION;
    public String id;
    public PlayerType type = PlayerType.VOD;
    public String accessToken;
    public String adURL;
    /**
     * Created only in the one-argument constructor, which the other constructors reach by
     * chaining. Pairs stay in insertion order, and duplicate keys are kept.
     */
    private ArrayList<AdParameter> adCustomParameters;
    public boolean autoPlay = false;
    public String accountID;
    public String customerID;

    public MediastreamPlayerConfig(String id) {
        adCustomParameters = new ArrayList<AdParameter>();
        this.id = id;
    }

    public MediastreamPlayerConfig(String id, PlayerType type, String accountID) {
        this(id);
        this.type = type;
        this.accountID = accountID;
    }

    public MediastreamPlayerConfig(String id, PlayerType type, String accountID, String adURL) {
        this(id, type, accountID);
        this.adURL = adURL;
    }

    public void addAdCustomParameter(String key, String value) {
        adCustomParameters.add(new AdParameter(key, value));
    }

    /**
     * For example, with accessToken "t" and customerID null this returns
     * "?sdk=true&access_token=t". Null fields are simply omitted.
     */
    public String getUrlQueryString() {
        String querystring = "";

        querystring += "?sdk=true";

        if (this.accessToken != null) {
            querystring += "&access_token=" + this.accessToken;
        }
        if (this.customerID != null) {
            querystring += "&c=" + this.customerID;
        }

        return querystring;
    }

    /**
     * For example, after addAdCustomParameter("a","1") and ("b","2") this returns
     * "?mobile=true&a=1&b=2". Keys and values are appended exactly as given.
     */
    public String getAdQueryString() {
        String querystring = "";

        querystring += "?mobile=true";

        for (AdParameter p : adCustomParameters) {
            querystring += "&" + p.key;
            querystring += "=" + p.value;
        }

        return querystring;
    }

}
