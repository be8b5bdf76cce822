/*
 * Builds a twitter4j Twitter client from fixed consumer credentials and attaches a saved user
 * access token when one exists. storeAccessToken and loadAccessToken keep that token in the
 * private SharedPreferences file "twitter_setting". The stored entries are keyed by the same
 * constant strings that serve as the consumer key and secret.
 */
package norveNor;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtils {
	/**
	 * Used both as the OAuth consumer key and secret and as the preference keys under which the
	 * access token and its secret are stored.
	 */
	private static final String TOKEN = "aaaaaaa";//PLEASE SET YOUR TOKEN
	private static final String TOKEN_SECRET = "aaaaaaa";//PLEASE SET YOUR TOKEN_SECRET
	
	private static final String PREF_NAME = "twitter_setting"; 
	
    public static Twitter getTwitterInstance(Context context) {
    	ConfigurationBuilder cbuilder = new ConfigurationBuilder();

    	cbuilder.setOAuthConsumerKey(TOKEN);
    	cbuilder.setOAuthConsumerSecret(TOKEN_SECRET);
    	Configuration mConf = cbuilder.build();

    	TwitterFactory twitterFactory = new TwitterFactory(mConf);
        Twitter twitter = twitterFactory.getInstance();

        // hasAccessToken and loadAccessToken each read preferences, so the token is loaded twice;
        // without a stored token the client has consumer credentials only.
        if (hasAccessToken(context)) {
            twitter.setOAuthAccessToken(loadAccessToken(context));
        }
        
        return twitter;
    }

    public static void storeAccessToken(Context context,
            AccessToken accessToken) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TOKEN, accessToken.getToken());
        editor.putString(TOKEN_SECRET, accessToken.getTokenSecret());
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    public static AccessToken loadAccessToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN, null);
        String tokenSecret = preferences.getString(TOKEN_SECRET, null);
        // A token is returned only when both parts are present, so a lone token or lone secret
        // counts as no access token.
        if (token != null && tokenSecret != null) {
            return new AccessToken(token, tokenSecret);
        } else {
            return null;
        }
    }

    public static boolean hasAccessToken(Context context) {
        return loadAccessToken(context) != null;
    }
}
