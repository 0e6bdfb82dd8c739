// Part of the server stand-in (see StandInServer): Twitter's side of the app's tweets, at the paths twitter4j 4.0
// calls (its twitter4j.oauth.* and twitter4j.restBaseURL properties name this server's origin): OAuth 1.0a request
// token, the authenticate page where the user signs in and allows or cancels, the access token for the page's
// verifier, users/show and statuses/update(_with_media). Accounts (by screen name) and their tweets in memory.
// Tokens are checked, signatures are not; an unknown token gets Twitter's 401 answer.
package com.velnevel.fishhunter.server;

import com.velnevel.fishhunter.server.StandInServer.J;
import com.velnevel.fishhunter.server.StandInServer.Raw;
import com.velnevel.fishhunter.server.StandInServer.Req;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Twitter {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    static final class Account {
        final long id;
        final String screenName;
        final List<J> tweets = new ArrayList<>();

        Account(long id, String screenName) {
            this.id = id;
            this.screenName = screenName;
        }
    }

    /** A request token: its callback, and once the user allowed it on the page, the verifier and the account. */
    private static final class Pending {
        String callback, verifier;
        Account account;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Pending> requestTokens = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private long lastId = 1000, lastTweet;

    /** The answer for a Twitter path, null when the path is not Twitter's. */
    Object route(Req r) {
        Map<String, String> oauth = oauthParams(r);
        switch (r.path) {
            case "/oauth/request_token": {
                String token = token();
                Pending p = new Pending();
                p.callback = oauth.getOrDefault("oauth_callback", "oob");
                requestTokens.put(token, p);
                return Raw.text(200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authenticate":
                return r.params.containsKey("screen_name") || r.params.containsKey("cancel") ? decide(r) : page(r.p("oauth_token"));
            case "/oauth/access_token": {
                Pending p = requestTokens.get(oauth.get("oauth_token"));
                if (p == null || p.verifier == null || !p.verifier.equals(oauth.get("oauth_verifier"))) return invalidToken();
                requestTokens.remove(oauth.get("oauth_token"));
                String token = p.account.id + "-" + token();
                accessTokens.put(token, p.account);
                return Raw.text(200, "oauth_token=" + token + "&oauth_token_secret=" + token()
                        + "&user_id=" + p.account.id + "&screen_name=" + p.account.screenName);
            }
            case "/1.1/users/show.json": {
                if (accessTokens.get(oauth.get("oauth_token")) == null) return invalidToken();
                Account a = accounts.values().stream().filter(x -> String.valueOf(x.id).equals(r.p("user_id"))).findFirst().orElse(null);
                return a != null ? user(a) : Raw.json(404, error(50, "User not found."));
            }
            case "/1.1/statuses/update.json":
            case "/1.1/statuses/update_with_media.json": {
                Account a = accessTokens.get(oauth.get("oauth_token"));
                if (a == null) return invalidToken();
                J tweet = new J().with("id", ++lastTweet).with("id_str", String.valueOf(lastTweet)).with("created_at", date())
                        .with("text", r.p("status")).with("user", user(a));
                a.tweets.add(tweet);
                return tweet;
            }
            default:
                return null;
        }
    }

    /** The page the browser shows for the request token: sign in with a screen name and allow the app, or cancel. */
    private Object page(String token) {
        if (!requestTokens.containsKey(token)) return Raw.html(401, "<p>This page is no longer valid.</p>");
        return Raw.html(200, "<form method=\"post\" action=\"/oauth/authenticate\"><input type=\"hidden\" name=\"oauth_token\" value=\""
                + token + "\"><p>Authorize the app to use your account?</p><input name=\"screen_name\"><input type=\"submit\" name=\"allow\" value=\"Authorize app\">"
                + "<input type=\"submit\" name=\"cancel\" value=\"Cancel\"></form>");
    }

    /** The user's choice on the page: back to the app's callback with the verifier, or with denied. */
    private Object decide(Req r) {
        String token = r.p("oauth_token");
        Pending p = requestTokens.get(token);
        if (p == null) return Raw.html(401, "<p>This page is no longer valid.</p>");
        String back = p.callback + (p.callback.contains("?") ? "&" : "?");
        if (r.params.containsKey("cancel") || r.p("screen_name").isBlank()) {
            requestTokens.remove(token);
            return Raw.redirect(back + "denied=" + token);
        }
        p.account = accounts.computeIfAbsent(r.p("screen_name").trim(), name -> new Account(++lastId, name));
        p.verifier = token();
        return Raw.redirect(back + "oauth_token=" + token + "&oauth_verifier=" + p.verifier);
    }

    private static J user(Account a) {
        return new J().with("id", a.id).with("id_str", String.valueOf(a.id)).with("name", a.screenName).with("screen_name", a.screenName)
                .with("statuses_count", a.tweets.size());
    }

    private static Raw invalidToken() {
        return Raw.json(401, error(89, "Invalid or expired token."));
    }

    private static J error(int code, String message) {
        return new J().with("errors", List.of(new J().with("code", code).with("message", message)));
    }

    private static String date() {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** The request's fields with the oauth_* parameters of its Authorization: OAuth header (twitter4j sends some in each). */
    private static Map<String, String> oauthParams(Req r) {
        Map<String, String> oauth = new HashMap<>(r.params);
        if (r.authorization == null || !r.authorization.startsWith("OAuth ")) return oauth;
        Matcher m = OAUTH_PARAM.matcher(r.authorization);
        while (m.find()) oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        return oauth;
    }
}
