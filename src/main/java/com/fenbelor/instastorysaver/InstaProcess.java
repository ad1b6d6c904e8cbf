package com.fenbelor.instastorysaver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's client of the Instagram service's mobile API. It holds the session of the logged-in
 * user, and every request carries its cookies. The service's address is the system property
 * "instagram.url", the real service when that is unset.
 */
public class InstaProcess {

    private static String cookies, csrf, ds_user_id, sessionid;

    public static String baseUrl() {
        return System.getProperty("instagram.url", "https://www.instagram.com");
    }

    /**
     * Returns "true" when the service accepts (the session is then held), "false" for a wrong
     * password, "1.1" for an unknown user, else the service's message. Throws when the service
     * can't be reached.
     */
    public static String login(String username, String password) throws IOException, JSONException {
        HttpURLConnection connection = open("/api/v1/accounts/login/");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(("username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        out.close();
        JSONObject json = read(connection);
        if ("ok".equals(json.optString("status"))) {
            StringBuilder jar = new StringBuilder();
            for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                    jar.append(jar.length() == 0 ? "" : "; ").append(connection.getHeaderField(i).split(";")[0]);
                }
            }
            setSession(jar.toString());
            return "true";
        }
        switch (json.optString("error_type")) {
            case "bad_password":
                return "false";
            case "invalid_user":
                return "1.1";
            default:
                return json.optString("message");
        }
    }

    /**
     * The story images of the accounts that the user follows, each with "username" and "url".
     * Throws when the service refuses the session or can't be reached.
     */
    public static List<HashMap<String, String>> getStories() throws IOException, JSONException {
        HttpURLConnection connection = open("/api/v1/feed/reels_tray/");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("reels tray refused: " + connection.getResponseCode());
        }
        List<HashMap<String, String>> stories = new ArrayList<>();
        JSONArray tray = read(connection).getJSONArray("tray");
        for (int i = 0; i < tray.length(); i++) {
            String username = tray.getJSONObject(i).getJSONObject("user").getString("username");
            JSONArray items = tray.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                HashMap<String, String> story = new HashMap<>();
                story.put("username", username);
                story.put("url", items.getJSONObject(j).getJSONObject("image_versions2")
                        .getJSONArray("candidates").getJSONObject(0).getString("url"));
                stories.add(story);
            }
        }
        return stories;
    }

    /* Holds the session that the service's cookies carry */
    public static void setSession(String cookies) {
        setCookies(cookies);
        setCsrf(null, cookies);
        setDs_user_id(cookie(cookies, "ds_user_id"));
        setSessionId(cookie(cookies, "sessionid"));
    }

    /* The value of one cookie in a "name=value; name=value" string, null when it is absent */
    public static String cookie(String cookies, String name) {
        for (String part : cookies.split(";\\s*")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setRequestProperty("User-Agent", "Instagram 10.26.0 Android");
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
            connection.setRequestProperty("X-CSRFToken", csrf);
        }
        return connection;
    }

    private static JSONObject read(HttpURLConnection connection) throws IOException, JSONException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return new JSONObject(body.toString("UTF-8"));
    }

    public static void setCookies(String cookies) {
        InstaProcess.cookies = cookies;
    }

    public static String getCookies() {
        return cookies;
    }

    /* Takes the token given, or when that is null the csrftoken of the cookies given */
    public static void setCsrf(String csrf, String cookies) {
        InstaProcess.csrf = csrf != null ? csrf : cookie(cookies, "csrftoken");
    }

    public static String getCsrf() {
        return csrf;
    }

    public static void setDs_user_id(String ds_user_id) {
        InstaProcess.ds_user_id = ds_user_id;
    }

    public static String getDs_user_id() {
        return ds_user_id;
    }

    public static void setSessionId(String sessionid) {
        InstaProcess.sessionid = sessionid;
    }

    public static String getSessionId() {
        return sessionid;
    }
}
