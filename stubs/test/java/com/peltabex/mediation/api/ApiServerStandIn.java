// Stand-in for the SDK's API server (tests and the example only); data file: api_server.xml beside it.
package com.peltabex.mediation.api;

import com.peltabex.mediation.login.AccountType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 (a free port) that takes the SDK's POSTed batches of actions,
 * records them, and answers each action from its state in memory and from the data file
 * api_server.xml beside it: the content of a {@code <reply action="NAME">} element there goes into
 * the reply to each action of that ActionType name. A test's own calls change what it does.
 */
public class ApiServerStandIn implements HttpHandler {

    private static final Pattern REPLY = Pattern.compile("<reply action=\"(\\w+)\">(.*?)</reply>", Pattern.DOTALL);
    // A file served on GET and HEAD: its text, or a resource beside the data file.
    private static final Pattern FILE = Pattern.compile("<file path=\"([^\"]+)\"(?: resource=\"([^\"]+)\"/>|>(.*?)</file>)", Pattern.DOTALL);

    private final HttpServer mServer;
    private final Map<String, String> mReplies = new HashMap<>();
    private final List<JSONObject> mRequests = new ArrayList<>();
    private final List<String> mSessions = new ArrayList<>();
    private final Set<ActionType> mSwitchedOff = new HashSet<>();
    private final Set<String> mRefusedAppIds = new HashSet<>();
    private final Map<String, String> mDnsEntries = new HashMap<>();
    private boolean mAnswerNonXml;
    // Game services: "account type/account id" -> fuse id; fuse id -> {account id, type, alias};
    // fuse id -> friend's fuse id -> pending; "fuse id/object key" -> game data.
    private final Map<String, String> mFuseIds = new HashMap<>();
    private final Map<String, String[]> mPlayers = new HashMap<>();
    private final Map<String, Map<String, Boolean>> mFriends = new HashMap<>();
    private final Map<String, Map<String, String>> mGameData = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final List<String> mFetched = new ArrayList<>();

    private ApiServerStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try (InputStream in = ApiServerStandIn.class.getResourceAsStream("api_server.xml")) {
            // {server} in the data file stands for this server's host and port.
            String data = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->", "")
                    .replace("{server}", hostAndPort());
            Matcher m = REPLY.matcher(data);
            while (m.find()) {
                mReplies.put(m.group(1), m.group(2));
            }
            for (m = FILE.matcher(data); m.find(); ) {
                try (InputStream file = m.group(2) != null ? ApiServerStandIn.class.getResourceAsStream(m.group(2)) : null) {
                    mFiles.put(m.group(1), file != null ? file.readAllBytes() : m.group(3).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        mServer.createContext("/", this);
        mServer.start();
    }

    public static ApiServerStandIn start() throws IOException {
        return new ApiServerStandIn();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** What the SDK's com.peltabex.mediation.apiurl setting names: host and port. */
    public String hostAndPort() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    // What a test sets.

    /** Replaces what the reply to this action type carries (an XML snippet inside {@code <xml>}). */
    public synchronized void setReply(ActionType type, String xml) {
        mReplies.put(type.name(), xml);
    }

    /** Every reply from now on tells the SDK this action type is switched off. */
    public synchronized void switchOff(ActionType type) {
        mSwitchedOff.add(type);
    }

    /** Requests from this app id are refused (HTTP 403). */
    public synchronized void refuseAppId(String appId) {
        mRefusedAppIds.add(appId);
    }

    /** Every reply from now on is plain text, not XML. */
    public synchronized void answerNonXml() {
        mAnswerNonXml = true;
    }

    /** Every reply from now on points the endpoint of this name at another host and port. */
    public synchronized void setDnsEntry(String name, String hostAndPort) {
        mDnsEntries.put(name, hostAndPort);
    }

    // What a test reads.

    /** The request bodies received, in order. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(mRequests);
    }

    /** The actions of this type received, in order, each with its keys ("action" included). */
    public synchronized List<JSONObject> received(ActionType type) {
        List<JSONObject> actions = new ArrayList<>();
        for (JSONObject request : mRequests) {
            JSONArray array = request.optJSONArray("actions");
            for (int i = 0; array != null && i < array.length(); i++) {
                if (array.optJSONObject(i).optInt("action") == type.value()) {
                    actions.add(array.optJSONObject(i));
                }
            }
        }
        return actions;
    }

    /** The paths fetched with GET or HEAD (files and beacons), in order. */
    public synchronized List<String> fetched() {
        return new ArrayList<>(mFetched);
    }

    /** The session ids handed out, in order. */
    public synchronized List<String> sessions() {
        return new ArrayList<>(mSessions);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            serveFile(exchange);
            return;
        }
        int status = 200;
        String reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(request);
            if (reply == null) {
                status = 403;
                reply = "";
            }
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            mFetched.add(exchange.getRequestURI().getPath());
            bytes = mFiles.get(exchange.getRequestURI().getPath());
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (bytes != null && head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        }
        exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null || head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null && !head) {
                out.write(bytes);
            }
        }
    }

    /** The reply to a request, or null when it is refused. */
    private synchronized String answer(JSONObject request) throws Exception {
        mRequests.add(request);
        if (mRefusedAppIds.contains(request.optString("app_id"))) {
            return null;
        }
        if (mAnswerNonXml) {
            return "not xml";
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml>");
        JSONArray actions = request.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            ActionType type = ActionType.fromValue(actions.getJSONObject(i).getInt("action"));
            if (type == ActionType.SESSION_START) {
                String sessionId = UUID.randomUUID().toString();
                mSessions.add(sessionId);
                xml.append("<session_id>").append(sessionId).append("</session_id>");
            } else if (type == ActionType.FETCH_SERVER_UTC_TIME) {
                xml.append("<utc_time>").append(System.currentTimeMillis() / 1000).append("</utc_time>");
            }
            if (type != null && mReplies.containsKey(type.name())) {
                xml.append(mReplies.get(type.name()));
            } else if (type != null) {
                answerGameService(type, actions.getJSONObject(i), xml);
            }
        }
        if (!mSwitchedOff.isEmpty()) {
            xml.append("<actions>");
            for (ActionType type : mSwitchedOff) {
                xml.append("<action id=\"").append(type.value()).append("\" enabled=\"0\"/>");
            }
            xml.append("</actions>");
        }
        if (!mDnsEntries.isEmpty()) {
            xml.append("<dns>");
            for (Map.Entry<String, String> entry : mDnsEntries.entrySet()) {
                xml.append("<entry name=\"").append(entry.getKey()).append("\">").append(entry.getValue()).append("</entry>");
            }
            xml.append("</dns>");
        }
        return xml.append("</xml>").toString();
    }

    /** Accounts, friends and game data, answered from the server's state. */
    private void answerGameService(ActionType type, JSONObject action, StringBuilder xml) throws Exception {
        String me = mFuseIds.get(action.optInt("type") + "/" + action.optString("account_id"));
        String other = action.optString("fuse_id");
        switch (type) {
            case REGISTER_ID: {
                // A new account gets a new fuse id; logging in as a FUSE user takes a fuse id the server has.
                String accountId = action.getString("account_id").isEmpty() ? action.getString("account_alias")
                        : action.getString("account_id");
                String key = action.getInt("type") + "/" + accountId;
                me = mFuseIds.get(key);
                if (me == null && action.getInt("type") != AccountType.FUSE_USER.value()) {
                    me = String.valueOf(100001 + mPlayers.size());
                    mFuseIds.put(key, me);
                    mFuseIds.put(AccountType.FUSE_USER.value() + "/" + me, me);
                    mPlayers.put(me, new String[] {accountId, String.valueOf(action.getInt("type")), action.getString("account_alias")});
                } else if (me == null) {
                    return;
                }
                xml.append("<account account_id=\"").append(esc(accountId)).append("\" fuse_id=\"").append(me)
                        .append("\" type=\"").append(action.getInt("type")).append("\" error=\"0\"/>");
                return;
            }
            case ADD_FRIEND: case ACCEPT_FRIEND: case REJECT_FRIEND: case REMOVE_FRIEND: case MIGRATE_FRIENDS:
                if (me == null || !mPlayers.containsKey(other)) {
                    xml.append("<friend_action fuse_id=\"").append(esc(other)).append("\" action_id=\"")
                            .append(type.value()).append("\" error=\"2\"/>");
                } else if (type == ActionType.MIGRATE_FRIENDS) {
                    friends(other).putAll(friends(me));
                    friends(me).clear();
                } else if (type == ActionType.REJECT_FRIEND || type == ActionType.REMOVE_FRIEND) {
                    friends(me).remove(other);
                    friends(other).remove(me);
                } else {
                    friends(me).put(other, type == ActionType.ADD_FRIEND);
                    friends(other).put(me, type == ActionType.ADD_FRIEND);
                }
                return;
            case GET_FRIENDS_LIST:
                xml.append("<friends_list error=\"").append(me == null ? 2 : 0).append("\">");
                for (Map.Entry<String, Boolean> friend : me == null ? new HashMap<String, Boolean>().entrySet() : friends(me).entrySet()) {
                    String[] player = mPlayers.get(friend.getKey());
                    xml.append("<friend fuse_id=\"").append(friend.getKey()).append("\" type=\"").append(player[1])
                            .append("\" pending=\"").append(friend.getValue() ? 1 : 0).append("\" alias=\"")
                            .append(esc(player[2])).append("\" account_id=\"").append(esc(player[0])).append("\"/>");
                }
                xml.append("</friends_list>");
                return;
            case SET_GAME_DATA:
                if (me != null) {
                    JSONArray items = action.getJSONArray("data_payload");
                    for (int i = 0; i < items.length(); i++) {
                        gameData(me, action).put(items.getJSONObject(i).getString("k"), items.getJSONObject(i).getString("v"));
                    }
                }
                return;
            case GET_GAME_DATA:
                if (me != null) {
                    List<String> keys = List.of(action.getString("fuse_object_keys").split(","));
                    xml.append("<game_data>");
                    for (Map.Entry<String, String> entry : gameData(me, action).entrySet()) {
                        if (keys.contains(entry.getKey()) || action.getString("fuse_object_keys").isEmpty()) {
                            xml.append("<item><key>").append(esc(entry.getKey())).append("</key><value>")
                                    .append(esc(entry.getValue())).append("</value></item>");
                        }
                    }
                    xml.append("</game_data>");
                }
                return;
            default:
        }
    }

    private Map<String, Boolean> friends(String fuseId) {
        return mFriends.computeIfAbsent(fuseId, k -> new HashMap<>());
    }

    private Map<String, String> gameData(String fuseId, JSONObject action) {
        return mGameData.computeIfAbsent(fuseId + "/" + action.optString("fuse_object_key"), k -> new HashMap<>());
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
