/*
 * Each request is parsed first. Then, under the server's lock, the data file is read again if it
 * changed and its rows are seeded into the in-memory tables, and the first route whose method and
 * path pattern match builds the response. An exception while parsing or routing becomes a JSON 500
 * answer. One clock stamps every change: it moves forward by at least one on each tick and never
 * falls below the wall time. List requests that send ?t= therefore get only rows changed after
 * that stamp, or 304 when none changed, while content sections follow the data file's version
 * numbers instead. Callers are known by the bearer jwt handed out at sign-in, or by a User-Token
 * header where no sign-in is needed. Posted state lives only in this instance's tables and maps.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the organiser's back end: a small HTTP server on 127.0.0.1 (JDK HTTP server, no
 * other dependency) that answers the configuration request and the app's API paths from an event
 * data file and from what the app posted before, and answers the social networks' authorise step
 * with a redirect carrying a token. It also stands in for the Twitter feed's source (at the
 * configuration's sn.tweetSourceURL) and for Twitter's API, which takes retweets. Start it with
 * main(port, data file) or start(port, file);
 * port 0 takes any free port. It prints one line per request.
 */
public final class EventServer {

    public static final String CONFIG_PATH = "mobile.svc/v3/configurations";

    /** Keys of a user row that never go out in a user list. */
    private static final Set<String> PRIVATE_USER_KEYS = new HashSet<>(Arrays.asList(
            "email", "password", "code", "loginCode", "links", "accounts", "schedules", "favoriteNews",
            "deviceId", "myContent", "inbeaconDeviceId", "teamLikes"));

    /** Look-and-feel keys whose number is an image id. */
    private static final Set<String> LF_IMAGE_KEYS = new HashSet<>(Arrays.asList(
            "image", "backgroundImage", "appLogoImage", "dropdownIconImage", "navBarIcon", "add2FavImg",
            "remFromFavImg", "shareBtnImg", "actionBtnImg", "brochureBtnImg", "bgDtPageHead"));

    private static final String[] DPIS = {"mdpi", "hdpi", "xhdpi", "xxhdpi"};

    private final HttpServer http;
    private final EventData data;
    private final PrintStream log;
    private long clock;

    // ---- live state: what the app posted, seeded from the data file where the file has some ----
    private final Table users = new Table(1000);
    private final Table timeline = new Table(5000);
    private final Table reactions = new Table(6000);
    private final Table chats = new Table(7000);
    private final Table meetings = new Table(8000);
    private final Table invitations = new Table(8500);
    private final Table goals = new Table(9000);
    private final Table teams = new Table(100);
    private final Table notifications = new Table(3000);
    private final Table globalEvents = new Table(100);
    private final Table publicEvents = new Table(100);
    private final Table albums = new Table(9500);
    private final Table photos = new Table(9700);
    private final Map<String, Integer> jwts = new HashMap<>();
    /** Token of a social sign-in to its network ("twitter", "facebook", "linkedin"). */
    private final Map<String, String> socialTokens = new HashMap<>();
    /** Poll id to voter ("u<id>" or "t<token>") to answer id. */
    private final Map<Integer, Map<String, Integer>> votes = new HashMap<>();
    /** Rater id to other user id to state (1 like, 2 dislike). */
    private final Map<Integer, Map<Integer, Integer>> swipes = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final List<Map<String, Object>> ratings = new ArrayList<>();
    private final List<Map<String, Object>> statistics = new ArrayList<>();
    private final List<Map<String, Object>> mails = new ArrayList<>();
    private final List<Map<String, Object>> retweets = new ArrayList<>();
    private final Map<Integer, byte[]> uploads = new HashMap<>();
    private int nextUpload = 50000;

    private EventServer(int port, File file, PrintStream log) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.log = log;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.data = new EventData(file, baseUrl());
        reload();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "event-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static EventServer start(int port, File file) throws IOException {
        return new EventServer(port, file, System.out);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: EventServer <port, 0 = any free one> <event data file>");
            System.exit(2);
        }
        EventServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Listening on " + server.baseUrl());
        System.out.println("Configuration URL (studiedag.config_url): " + server.configUrl());
        System.out.println("Sign-in services (studiedag.oauth_host): " + server.oauthHost());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the apiHost of the configuration answer. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** "http://127.0.0.1:<port>", the value for the sharing models' studiedag.oauth_host. */
    public String oauthHost() {
        return "http://127.0.0.1:" + port();
    }

    public String configUrl() {
        return baseUrl() + CONFIG_PATH;
    }

    /** The retweets taken so far: the Twitter account, the tweet's id and its text. */
    public synchronized List<Map<String, Object>> retweets() {
        return new ArrayList<>(retweets);
    }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    // ---- plumbing ----

    /** A response: status, body, content type and extra headers. */
    private static final class Response {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static Response json(int status, Object value) {
        return new Response(status, Json.write(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Response ok(Object value) {
        return json(200, value);
    }

    private static Response empty(int status) {
        return new Response(status, new byte[0], null);
    }

    private static Response error(int status, String text) {
        return json(status, Json.obj("error_id", status, "text", text));
    }

    /** An answer to a ?t= request: 304 when a stamp was sent and nothing changed after it. */
    private Response stamped(Request request, boolean changed, Object value) {
        if (request.since() > 0 && !changed) {
            return empty(304).header("EO-Timestamp", String.valueOf(clock));
        }
        return ok(value).header("EO-Timestamp", String.valueOf(clock));
    }

    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            Request request = new Request(exchange);
            method = request.method;
            path = request.path;
            synchronized (this) {
                reload();
                response = route(request);
            }
        } catch (Exception e) {
            e.printStackTrace(log);
            response = error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (response.type != null) {
            exchange.getResponseHeaders().set("Content-Type", response.type);
        }
        boolean noBody = response.body.length == 0 || response.status == 204 || response.status == 304;
        exchange.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(response.body);
            out.close();
        }
        exchange.close();
        log.println(method + " /" + path.replaceFirst("^/+", "") + " " + response.status);
    }

    /** Reads the data file again when it changed and takes its live rows (users, messages, ...). */
    private void reload() throws IOException {
        long stamp = tick();
        if (!data.reloadIfChanged(stamp)) {
            return;
        }
        seed(users, "networkingUsers", stamp);
        seed(timeline, "timeline", stamp);
        seed(reactions, "timelineReactions", stamp);
        seed(chats, "chats", stamp);
        seed(goals, "bucketGoals", stamp);
        seed(teams, "teams", stamp);
        seed(notifications, "notifications", stamp);
        seed(globalEvents, "globalEvents", stamp);
        List<Map<String, Object>> listed = new ArrayList<>();
        for (Map<String, Object> event : data.events()) {
            if (!Boolean.FALSE.equals(event.get("public"))) {
                listed.add(event);
            }
        }
        seedRows(publicEvents, listed, stamp);
    }

    private void seed(Table table, String key, long stamp) {
        seedRows(table, data.list(key), stamp);
    }

    /** Takes the file's rows into the table and drops the seeded rows the file no longer has. */
    private static void seedRows(Table table, List<Map<String, Object>> rows, long stamp) {
        Set<Integer> ids = new HashSet<>();
        for (Map<String, Object> row : rows) {
            table.seed(row, stamp);
            ids.add(Json.i(row, "id", 0));
        }
        table.dropSeededExcept(ids, stamp);
    }

    private Matcher match;

    private boolean is(Request request, String method, String regex) {
        if (!request.method.equals(method)) {
            return false;
        }
        Matcher m = Pattern.compile(regex).matcher(request.path);
        if (m.matches()) {
            match = m;
            return true;
        }
        return false;
    }

    private int group(int n) {
        return Integer.parseInt(match.group(n));
    }

    // ---- routes ----

    private Response route(Request r) throws IOException {
        // configuration, look and feel, content
        if (is(r, "GET", "mobile\\.svc/v3/configurations")) return config(r);
        if (is(r, "GET", "mobile\\.svc/lookandfeel/data/([^/]+)")) return lookAndFeel(r);
        if (is(r, "GET", "mobile\\.svc/v3\\.2/update-info/(\\d+)")) return updateInfo(r, group(1));
        if (is(r, "GET", "mobile\\.svc/v3\\.3/update/(\\d+)")) return update(r, group(1));
        if (is(r, "GET", "mobile\\.svc/v3\\.3/update/(\\d+)/account")) return accountUpdate(r);
        if (is(r, "GET", "mobile\\.svc/v3\\.2/accounts/public/update/(\\d+)")) return publicEvents(group(1));
        if (is(r, "GET", "mobile\\.svc/v3\\.3/update/users")) return usersUpdate(r);
        if (is(r, "GET", "mobile\\.svc/v3\\.3/update/notifications")) return notifications(r, false, false);
        if (is(r, "GET", "mobile\\.svc/v3\\.3/update/account/notifications")) return notifications(r, false, true);
        if (is(r, "GET", "private\\.svc/v2/update/notifications")) return notifications(r, true, false);
        if (is(r, "GET", "private\\.svc/v2/update/account/notifications")) return notifications(r, true, true);
        if (is(r, "GET", "mobile\\.svc/v3/account/users")) return accountUsers(r);
        if (is(r, "GET", "globalevents\\.svc/events")) return globalEvents(r);
        // devices, statistics, mail
        if (is(r, "POST", "mobile\\.svc/integration/devices")) return registerDevice(r);
        if (is(r, "POST", "mobile\\.svc/integration/devices/unsubscribe")) return unsubscribeDevice(r);
        if (is(r, "POST", "mobile\\.svc/integration/devices/account")) return deviceAccount(r, true);
        if (is(r, "DELETE", "mobile\\.svc/integration/devices/account")) return deviceAccount(r, false);
        if (is(r, "POST", "mobile\\.svc/integration/devices/([^/]+)/localization")) return deviceLanguage(r);
        if (is(r, "PUT", "mobile\\.svc/v3/statistic")) return statistic(r);
        if (is(r, "POST", "mail\\.svc/v2/email")) return mail(r);
        // accounts and sign-in
        if (is(r, "POST", "meetandmatchsecure\\.svc/login")) return login(r);
        if (is(r, "POST", "meetandmatchsecure\\.svc/code/generation")) return loginCode(r);
        if (is(r, "POST", "meetandmatchsecure\\.svc/createandlogin")) return createAndLogin(r);
        if (is(r, "POST", "meetandmatchsecure\\.svc/social")) return socialLogin(r);
        if (is(r, "POST", "meetandmatchsecure\\.svc/password/recover")) return recoverPassword(r);
        if (is(r, "PUT", "meetandmatchsecure\\.svc/password/update")) return changePassword(r);
        if (is(r, "GET", "meetandmatchsecure\\.svc/user")) return profile(r);
        if (is(r, "PUT", "meetandmatchsecure\\.svc/user")) return updateProfile(r);
        if (is(r, "RESET", "meetandmatchsecure\\.svc/user")) return resetLinks(r);
        if (is(r, "POST", "meetandmatchsecure\\.svc/user/(twitter|facebook|linkedin|googleplus)")) return link(r, match.group(1), true);
        if (is(r, "DELETE", "meetandmatchsecure\\.svc/user/(twitter|facebook|linkedin|googleplus)")) return link(r, match.group(1), false);
        if (is(r, "POST", "meetandmatchsecure\\.svc/user/accounts")) return userAccounts(r);
        if (is(r, "POST", "meetandmatchsecure\\.svc/inbeacon")) return inbeacon(r);
        // favourites, my content, ratings, polls
        if (is(r, "GET", "meetandmatchsecure\\.svc/user/schedules")) return favourites(r, "schedules");
        if (is(r, "GET", "meetandmatchsecure\\.svc/user/news")) return favourites(r, "favoriteNews");
        if (is(r, "POST", "meetandmatchsecure\\.svc/user/schedules/interested")) return interested(r);
        if (is(r, "GET", "meetandmatchsecure\\.svc/mycontent")) return favourites(r, "myContent");
        if (is(r, "POST", "meetandmatchsecure\\.svc/mycontent/(\\d+)")) return myContent(r, group(1), true);
        if (is(r, "DELETE", "meetandmatchsecure\\.svc/mycontent/(\\d+)")) return myContent(r, group(1), false);
        if (is(r, "POST", "private\\.svc/schedules/rate")) return rate(r, "schedule");
        if (is(r, "POST", "private\\.svc/schedules/categories/rate")) return rate(r, "categories");
        if (is(r, "GET", "private\\.svc/schedules/(categories/)?rate")) return myRatings(r);
        if (is(r, "POST", "meetandmatchsecure\\.svc/polls/(\\d+)/vote")) return vote(r, group(1));
        if (is(r, "GET", "meetandmatchsecure\\.svc/polls/(\\d+)/voted")) return voted(r, group(1));
        // timeline
        if (is(r, "GET", "timeline\\.svc/timeline")) return timelineList(r);
        if (is(r, "GET", "timeline\\.svc/version")) return timelineVersion(r);
        if (is(r, "POST", "timeline\\.svc/timeline")) return postMessage(r);
        if (is(r, "GET", "timeline\\.svc/timeline/(\\d+)")) return messageDetails(r, group(1));
        if (is(r, "DELETE", "timeline\\.svc/timeline/(\\d+)")) return deleteMessage(r, group(1));
        if (is(r, "POST", "timeline\\.svc/timeline/(\\d+)/reactie")) return postReaction(r, group(1));
        if (is(r, "DELETE", "timeline\\.svc/timeline/reactions/(\\d+)")) return deleteReaction(r, group(1));
        if (is(r, "POST", "timeline\\.svc/timeline/(\\d+)/like")) return likeMessage(r, group(1));
        if (is(r, "POST", "timeline\\.svc/timeline/(\\d+)/flag")) return flag(r, timeline, group(1));
        if (is(r, "POST", "timeline\\.svc/timeline/reactions/(\\d+)/flag")) return flag(r, reactions, group(1));
        // chat, invitations, meetings, suggest and swipe
        if (is(r, "GET", "meetandmatchsecure\\.svc/private/messages")) return chatList(r);
        if (is(r, "POST", "meetandmatchsecure\\.svc/private/messages")) return postChat(r);
        if (is(r, "GET", "ey\\.svc/invitations")) return invitationList(r);
        if (is(r, "POST", "ey\\.svc/invitation")) return invite(r);
        if (is(r, "POST", "ey\\.svc/invitation/(\\d+)/review")) return review(r, group(1));
        if (is(r, "GET", "ey\\.svc/meetings")) return meetingList(r);
        if (is(r, "GET", "ey\\.svc/meetings-time")) return meetingTimes(r);
        if (is(r, "GET", "ey\\.svc/swipe/userslist")) return swipeList(r);
        if (is(r, "POST", "ey\\.svc/swipe/rate")) return swipeRate(r);
        if (is(r, "GET", "ey\\.svc/swipe/matches")) return swipeMatches(r);
        // bucket list, teams
        if (is(r, "GET", "bucketlist\\.svc/goals(?:/(\\d+))?")) return goalList(r, match.group(1));
        if (is(r, "POST", "bucketlist\\.svc/goal")) return postGoal(r);
        if (is(r, "POST", "bucketlist\\.svc/goal/delete")) return deleteGoal(r);
        if (is(r, "GET", "teams\\.svc/teams")) return teamList(r);
        if (is(r, "POST", "teams\\.svc/teams")) return likeTeams(r);
        // user gallery
        if (is(r, "GET", "meetandmatchsecure\\.svc/user/gallery")) return gallery(r, false);
        if (is(r, "GET", "meetandmatchsecure\\.svc/user/sharedgallery")) return gallery(r, true);
        if (is(r, "PUT", "meetandmatchsecure\\.svc/user/album")) return saveAlbum(r, 0);
        if (is(r, "POST", "meetandmatchsecure\\.svc/user/album/(\\d+)")) return saveAlbum(r, group(1));
        if (is(r, "DELETE", "meetandmatchsecure\\.svc/user/album/(\\d+)")) return deleteAlbum(r, group(1));
        if (is(r, "PUT", "meetandmatchsecure\\.svc/user/album/(\\d+)/image")) return addPhoto(r, group(1));
        if (is(r, "DELETE", "meetandmatchsecure\\.svc/user/image/(\\d+)")) return deletePhoto(r, group(1));
        if (is(r, "POST", "meetandmatchsecure\\.svc/user/image/share")) return sharePhoto(r);
        // images and pages
        if (is(r, "GET", "(?:images|logos)/(\\d+)\\.png")) return image(group(1));
        if (is(r, "GET", "uploads/(\\d+)\\.jpg")) return upload(group(1));
        if (is(r, "GET", "floors/(\\d+)\\.html")) return floorPage(group(1));
        if (is(r, "GET", "floors/(\\d+)\\.png")) return floorImage(group(1));
        if (is(r, "GET", "pages/(\\d+)\\.html")) return page(group(1));
        // the Twitter feed's source and Twitter's API
        if (r.method.equals("GET") && r.path.equals(tweetSourcePath())) return tweets();
        if (is(r, "GET", "2/users/me")) return twitterMe(r);
        if (is(r, "POST", "2/users/([^/]+)/retweets")) return retweet(r, match.group(1));
        if (is(r, "GET", "pages/(\\d+)\\.pdf")) return pagePdf(group(1));
        // the social networks' sign-in services
        if (is(r, "GET", "dialog/oauth")) return authorise(r, "facebook");
        if (is(r, "GET", "i/oauth2/authorize")) return authorise(r, "twitter");
        if (is(r, "GET", "oauth/v2/authorization")) return authorise(r, "linkedin");
        return error(404, "Onbekend adres: " + r.method + " /" + r.path);
    }

    // ---- configuration and look and feel ----

    private Response config(Request r) {
        if (String.valueOf(data.stamp).equals(r.query.get("t"))) {
            return empty(304).header("EO-Timestamp", String.valueOf(data.stamp));
        }
        Map<String, Object> config = Json.copy(data.config());
        config.put("api.host", baseUrl());
        config.putIfAbsent("api.eventCode", data.eventCode());
        config.putIfAbsent("api.image-provider-ex", baseUrl() + "logos/{0}.png");
        config.putIfAbsent("default-language", data.language());
        return ok(config).header("EO-Timestamp", String.valueOf(data.stamp));
    }

    private Response lookAndFeel(Request r) {
        if (String.valueOf(data.stamp).equals(r.query.get("t"))) {
            return empty(304).header("EO-Timestamp", String.valueOf(data.stamp));
        }
        Map<String, Object> lf = Json.map(data.root.get("lookAndFeel"));
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> home = expandLf(Json.map(lf.get("homeScreen")));
        Map<String, Object> modules = new LinkedHashMap<>();
        for (Object o : Json.list(lf, "modules")) {
            Map<String, Object> module = Json.map(o);
            modules.put("module" + Json.s(module, "actionType"), expandLf(module));
        }
        home.put("modules", modules);
        out.put("homeScreen", home);
        out.put("application", expandLf(Json.map(lf.get("application"))));
        out.put("m_twitter", expandLf(Json.map(lf.get("m_twitter"))));
        return ok(out).header("EO-Timestamp", String.valueOf(data.stamp));
    }

    /**
     * Writes the compact look-and-feel of the data file in the app's form: "title" becomes
     * {caption: {caption_nl: {value}}}, an image id {key: {key_android_<dpi>: {logoId, imageUrl}}},
     * a "#rrggbb" colour {key: {key: {hexValue}}} and any other value {key: {key: {value}}}.
     */
    private Map<String, Object> expandLf(Map<String, Object> compact) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : compact.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.equals("title")) {
                out.put("caption", Json.obj("caption_" + data.language(), Json.obj("value", value)));
            } else if (value instanceof Map) {
                out.put(key, expandLf(Json.map(value)));
            } else if (LF_IMAGE_KEYS.contains(key) && value instanceof Number) {
                int id = ((Number) value).intValue();
                Map<String, Object> variants = new LinkedHashMap<>();
                for (String dpi : DPIS) {
                    variants.put(key + "_android_" + dpi, Json.obj("logoId", id, "imageUrl", imageUrl(id)));
                }
                out.put(key, variants);
            } else if (value instanceof String && ((String) value).startsWith("#")) {
                out.put(key, Json.obj(key, Json.obj("hexValue", value)));
            } else {
                out.put(key, Json.obj(key, Json.obj("value", value)));
            }
        }
        return out;
    }

    private String imageUrl(int id) {
        return baseUrl() + "images/" + id + ".png";
    }

    // ---- diff updates ----

    private Response updateInfo(Request r, int after) {
        Integer user = userOf(r);
        int lastSeen = Json.i(Json.obj("v", r.header("Connect-Last-Private-Message-Id")), "v", 0);
        int unread = 0;
        int last = 0;
        if (user != null) {
            for (Map<String, Object> chat : chats.since(0)) {
                if (Json.i(chat, "recipient-id", 0) == user) {
                    int id = Json.i(chat, "id", 0);
                    last = Math.max(last, id);
                    if (id > lastSeen) {
                        unread++;
                    }
                }
            }
        }
        return ok(Json.obj("server-data-version", data.version,
                "connect-private-messages-amount", unread,
                "connect-last-private-message-id", last));
    }

    /** What changed after version N: the main event's content and that of the events named. */
    private Response update(Request r, int after) {
        Set<Integer> accounts = new HashSet<>();
        accounts.add(0);
        for (String code : r.accountCodes()) {
            Map<String, Object> event = data.eventByCode(code);
            if (event != null) {
                accounts.add(Json.i(event, "id", 0));
            }
        }
        return ok(Json.obj("sections", sections(after, accounts), "last-version", data.version));
    }

    /** The whole content of the event whose code is sent as Account-Code. */
    private Response accountUpdate(Request r) {
        List<String> codes = r.accountCodes();
        Map<String, Object> event = codes.isEmpty() ? null : data.eventByCode(codes.get(0));
        if (event == null) {
            return error(404, "Onbekende evenementcode");
        }
        Set<Integer> accounts = new HashSet<>();
        accounts.add(Json.i(event, "id", 0));
        return ok(Json.obj("sections", sections(0, accounts), "last-version", data.version));
    }

    /**
     * The sections with the items of the given accounts that changed after the version, and the
     * ids deleted after it. Items without accountId belong to account 0; images belong to all.
     */
    private List<Object> sections(int after, Set<Integer> accounts) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<Integer, EventData.Item>> section : data.sections.entrySet()) {
            String title = section.getKey();
            List<Object> updated = new ArrayList<>();
            for (EventData.Item item : section.getValue().values()) {
                boolean mine = title.equals("logos") || accounts.contains(Json.i(item.fields, "accountId", 0));
                if (item.version > after && mine) {
                    Map<String, Object> fields = expandItem(title, item.fields);
                    updated.add(Json.obj("id", fields.get("id"), "fields", fields));
                }
            }
            List<Object> deleted = new ArrayList<>();
            if (after > 0) {
                for (Map.Entry<Integer, Integer> gone : data.deletions.getOrDefault(title, new HashMap<>()).entrySet()) {
                    if (gone.getValue() > after) {
                        deleted.add(gone.getKey());
                    }
                }
            }
            if (!updated.isEmpty() || !deleted.isEmpty()) {
                out.add(Json.obj("title", title, "updated", updated, "deleted", deleted));
            }
        }
        // Deletions of sections the file no longer has.
        if (after > 0) {
            for (Map.Entry<String, Map<Integer, Integer>> gone : data.deletions.entrySet()) {
                if (data.sections.containsKey(gone.getKey())) {
                    continue;
                }
                List<Object> deleted = new ArrayList<>();
                for (Map.Entry<Integer, Integer> id : gone.getValue().entrySet()) {
                    if (id.getValue() > after) {
                        deleted.add(id.getKey());
                    }
                }
                if (!deleted.isEmpty()) {
                    out.add(Json.obj("title", gone.getKey(), "updated", new ArrayList<>(), "deleted", deleted));
                }
            }
        }
        return out;
    }

    /**
     * An item of the file as the app reads it: the "version" left out, the "nl" shorthand
     * ({"nl": {"title": ...}}) written as the localization list, images with their links, floors
     * with their map page.
     */
    private Map<String, Object> expandItem(String section, Map<String, Object> item) {
        Map<String, Object> fields = localized(item);
        fields.remove("version");
        int id = Json.i(fields, "id", 0);
        if (section.equals("logos")) {
            fields.remove("color");
            fields.remove("width");
            fields.remove("height");
            fields.put("link", imageUrl(id));
            fields.put("originalLink", imageUrl(id));
        } else if (section.equals("floors") && !fields.containsKey("map")) {
            fields.put("map", baseUrl() + "floors/" + id + ".html");
        } else if (section.equals("contentpages") && !fields.containsKey("address")) {
            fields.put("address", new LinkedHashMap<>());
        }
        return fields;
    }

    /** A copy of the row with the "nl" shorthand written as the localization list. */
    private Map<String, Object> localized(Map<String, Object> row) {
        Map<String, Object> fields = Json.copy(row);
        Object texts = fields.remove(data.language());
        if (texts instanceof Map) {
            List<Object> localization = new ArrayList<>(Json.list(fields, "localization"));
            for (Map.Entry<String, Object> text : Json.map(texts).entrySet()) {
                localization.add(Json.obj("locale", data.language(), "field", text.getKey(), "value", text.getValue()));
            }
            fields.put("localization", localization);
        }
        return fields;
    }

    private Response publicEvents(int after) {
        List<Object> updated = new ArrayList<>();
        if (after < data.version) {
            for (Map<String, Object> event : publicEvents.since(0)) {
                Map<String, Object> fields = localized(event);
                fields.remove("public");
                int image = Json.i(fields, "logo-id", 0);
                if (image > 0) {
                    fields.put("image", Json.obj("id", image, "url", imageUrl(image)));
                }
                fields.putIfAbsent("address", new LinkedHashMap<>());
                updated.add(fields);
            }
        }
        return ok(Json.obj("updated", updated, "deleted", publicEvents.removedSince(1), "last-version", data.version));
    }

    private Response globalEvents(Request r) {
        long t = r.since();
        List<Object> updated = new ArrayList<>();
        for (Map<String, Object> event : globalEvents.since(t)) {
            Map<String, Object> fields = localized(event);
            int image = Json.i(fields, "imageId", 0);
            if (image > 0) {
                fields.put("imageUrl", imageUrl(image));
            }
            updated.add(fields);
        }
        List<Integer> deleted = globalEvents.removedSince(t);
        return stamped(r, !updated.isEmpty() || !deleted.isEmpty(), Json.obj("updated", updated, "deleted", deleted));
    }

    // ---- users ----

    /** The kept row of a user (the data file's row with what the app posted), for tests; null when unknown. */
    public synchronized Map<String, Object> user(int id) {
        Map<String, Object> user = users.get(id);
        return user == null ? null : Json.copy(user);
    }

    private Integer userOf(Request r) {
        String auth = r.header("Authorization");
        return auth.startsWith("Bearer ") ? jwts.get(auth.substring(7).trim()) : null;
    }

    private static Response unauthorised() {
        return error(401, "Je bent niet ingelogd.");
    }

    /** A user as other users see it. */
    private Map<String, Object> publicUser(Map<String, Object> user) {
        Map<String, Object> out = localized(user);
        out.put("hasEmail", !Json.s(user, "email").isEmpty());
        for (String key : PRIVATE_USER_KEYS) {
            out.remove(key);
        }
        return out;
    }

    /** The signed-in user's own profile, with a new jwt, photo and QR code. */
    private Map<String, Object> profileOf(Map<String, Object> user, boolean newJwt) {
        int id = Json.i(user, "id", 0);
        Map<String, Object> out = publicUser(user);
        if (newJwt) {
            String jwt = "jwt-" + UUID.randomUUID();
            jwts.put(jwt, id);
            out.put("jwt", jwt);
        }
        int photo = Json.i(user, "logo-id", 0);
        out.put("photo-id", photo);
        out.put("photo-url", photoUrl(photo));
        out.put("originalLogoLink", photoUrl(photo));
        out.put("qrCodeId", 900000 + id);
        out.put("qrCodeUrl", imageUrl(900000 + id));
        out.put("code", Json.s(user, "code"));
        out.put("email", Json.s(user, "email"));
        return out;
    }

    private String photoUrl(int id) {
        return uploads.containsKey(id) ? baseUrl() + "uploads/" + id + ".jpg" : imageUrl(id);
    }

    private Map<String, Object> userByKey(String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Map<String, Object> user : users.since(0)) {
            if (value.equalsIgnoreCase(Json.s(user, key))) {
                return user;
            }
        }
        return null;
    }

    private Response usersUpdate(Request r) {
        long t = r.since();
        List<Object> updated = new ArrayList<>();
        for (Map<String, Object> user : users.since(t)) {
            updated.add(Json.obj("id", user.get("id"), "fields", publicUser(user)));
        }
        List<Integer> deleted = users.removedSince(t);
        List<Object> logos = new ArrayList<>();
        for (Object u : updated) {
            int photo = Json.i(Json.map(Json.map(u).get("fields")), "logo-id", 0);
            if (photo > 0) {
                logos.add(Json.obj("id", photo, "fields", Json.obj("id", photo, "link", photoUrl(photo), "originalLink", photoUrl(photo))));
            }
        }
        List<Object> sections = Arrays.asList(
                Json.obj("title", "networkingUsers", "updated", updated, "deleted", deleted),
                Json.obj("title", "logos", "updated", logos, "deleted", new ArrayList<>()));
        return stamped(r, !updated.isEmpty() || !deleted.isEmpty(), Json.obj("sections", sections));
    }

    private Response login(Request r) {
        Map<String, Object> body = r.json();
        Map<String, Object> user = userByKey("email", Json.s(body, "email"));
        String password = Json.s(body, "password");
        boolean good = user != null && !password.isEmpty()
                && (password.equals(Json.s(user, "password")) || password.equals(Json.s(user, "loginCode")));
        if (!good) {
            return error(401, "Onjuist e-mailadres of wachtwoord.");
        }
        user.put("deviceId", Json.s(body, "deviceId"));
        signInDevice(user);
        return ok(profileOf(user, true));
    }

    /** A one-time login code for the e-mail address, used as the password of the next login. */
    private Response loginCode(Request r) {
        Map<String, Object> user = userByKey("email", Json.s(r.json(), "email"));
        if (user == null) {
            return error(404, "Onbekend e-mailadres.");
        }
        String code = String.valueOf(100000 + new java.util.Random().nextInt(900000));
        user.put("loginCode", code);
        log.println("  login code for " + Json.s(user, "email") + ": " + code);
        return ok(Json.obj("sent", true));
    }

    private Response createAndLogin(Request r) throws IOException {
        Map<String, Object> body = r.json();
        if (body.containsKey("code") && !body.containsKey("name")) {
            Map<String, Object> user = userByKey("code", Json.s(body, "code"));
            if (user == null) {
                return error(404, "Onbekende code.");
            }
            user.put("deviceId", Json.s(body, "deviceId"));
            signInDevice(user);
            return ok(profileOf(user, true));
        }
        if (userByKey("email", Json.s(body, "email")) != null) {
            return error(409, "Dit e-mailadres is al geregistreerd.");
        }
        Map<String, Object> user = new LinkedHashMap<>();
        applyProfile(user, body);
        user.put("code", Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 2176782336L, 36).toUpperCase(Locale.US));
        users.put(user, tick());
        return ok(profileOf(user, true));
    }

    /** Copies the profile fields of a registration or profile change into the user row. */
    private void applyProfile(Map<String, Object> user, Map<String, Object> body) throws IOException {
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            switch (entry.getKey()) {
                case "imageBase64":
                    String base64 = String.valueOf(entry.getValue());
                    if (!base64.isEmpty()) {
                        user.put("logo-id", storeUpload(base64));
                    }
                    break;
                case "photoId":
                    user.put("logo-id", entry.getValue());
                    break;
                case "tags":
                    List<Object> tags = new ArrayList<>();
                    for (Object tag : (List<?>) entry.getValue()) {
                        tags.add(tag instanceof Map ? tag : Json.obj("id", tag));
                    }
                    user.put("tags", tags);
                    break;
                default:
                    user.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private int storeUpload(String base64) {
        int id = nextUpload++;
        uploads.put(id, Base64.getMimeDecoder().decode(base64));
        return id;
    }

    private Response profile(Request r) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        return ok(profileOf(users.get(id), false));
    }

    private Response updateProfile(Request r) throws IOException {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        Map<String, Object> body = r.json();
        body.remove("id");
        applyProfile(users.get(id), body);
        users.touch(id, tick());
        return empty(204);
    }

    private Response resetLinks(Request r) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        users.get(id).remove("links");
        users.touch(id, tick());
        return empty(204);
    }

    /** Links a social account to the user (a token or, for Twitter, a screen name), or unlinks it. */
    private Response link(Request r, String network, boolean add) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        Map<String, Object> user = users.get(id);
        Map<String, Object> links = Json.map(user.get("links"));
        if (add) {
            Map<String, Object> body = r.json();
            String identity = identity(network, body.containsKey("token") ? Json.s(body, "token") : Json.s(body, "screenName"));
            Map<String, Object> other = userByLink(network, identity);
            if (other != null && other != user) {
                if (!Json.b(body, "rewrite")) {
                    return error(409, "Dit account is al aan een andere gebruiker gekoppeld.");
                }
                Json.map(other.get("links")).remove(network);
            }
            links.put(network, identity);
            if (network.equals("twitter") && body.containsKey("screenName")) {
                user.put("twitter-screen-name", body.get("screenName"));
            }
        } else {
            links.remove(network);
        }
        user.put("links", links);
        users.touch(id, tick());
        return empty(204);
    }

    /**
     * The account a token stands for: a sign-in token of this server stands for the network's
     * account that the data file names in "socialAccounts" (an e-mail address of a user), or for
     * one account of that network; any other value (a Twitter screen name) stands for itself.
     */
    private String identity(String network, String token) {
        String signedIn = socialTokens.get(token);
        if (signedIn == null) {
            return token;
        }
        String account = Json.s(Json.map(data.root.get("socialAccounts")), network);
        return account.isEmpty() ? network + "-account" : account;
    }

    private Map<String, Object> userByLink(String network, String identity) {
        for (Map<String, Object> user : users.since(0)) {
            if (identity.equals(Json.s(Json.map(user.get("links")), network))) {
                return user;
            }
        }
        return null;
    }

    /** Signs in with a social token: the user linked to its account, or a new user for it. */
    private Response socialLogin(Request r) {
        Map<String, Object> body = r.json();
        String token = Json.s(body, "token");
        String network = socialTokens.get(token);
        if (network == null) {
            return error(401, "Aanmelden bij het sociale netwerk is mislukt.");
        }
        String identity = identity(network, token);
        Map<String, Object> user = userByLink(network, identity);
        if (user == null) {
            user = userByKey("email", identity);
        }
        if (user == null) {
            user = new LinkedHashMap<>();
            user.put("name", Character.toUpperCase(network.charAt(0)) + network.substring(1) + "-gebruiker");
            user.put("code", Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 2176782336L, 36).toUpperCase(Locale.US));
            users.put(user, tick());
        }
        Map<String, Object> links = Json.map(user.get("links"));
        links.put(network, identity);
        user.put("links", links);
        user.put("deviceId", Json.s(body, "deviceId"));
        signInDevice(user);
        users.touch(Json.i(user, "id", 0), tick());
        return ok(profileOf(user, true));
    }

    private Response recoverPassword(Request r) {
        Map<String, Object> user = userByKey("email", Json.s(r.json(), "email"));
        if (user == null) {
            return error(404, "Onbekend e-mailadres.");
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        user.put("password", password);
        log.println("  new password for " + Json.s(user, "email") + ": " + password);
        return ok(Json.obj("sent", true));
    }

    private Response changePassword(Request r) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        Map<String, Object> body = r.json();
        Map<String, Object> user = users.get(id);
        if (!Json.s(body, "oldPassword").equals(Json.s(user, "password"))) {
            return error(400, "Het huidige wachtwoord klopt niet.");
        }
        if (Json.s(body, "newPassword").isEmpty()) {
            return error(400, "Het nieuwe wachtwoord is leeg.");
        }
        user.put("password", Json.s(body, "newPassword"));
        return empty(204);
    }

    private Response userAccounts(Request r) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        Object codes = r.json().get("accountCodes");
        users.get(id).put("accounts", codes instanceof List ? codes : new ArrayList<>());
        users.touch(id, tick());
        return empty(204);
    }

    private Response accountUsers(Request r) {
        List<String> codes = r.accountCodes();
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> user : users.since(0)) {
            for (Object code : Json.list(user, "accounts")) {
                if (!codes.isEmpty() && codes.get(0).equalsIgnoreCase(String.valueOf(code))) {
                    ids.add(user.get("id"));
                    break;
                }
            }
        }
        return ok(Json.obj("users", ids));
    }

    private Response inbeacon(Request r) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        users.get(id).put("inbeaconDeviceId", Json.s(r.json(), "deviceId"));
        return empty(204);
    }

    // ---- favourites, my content, ratings, polls ----

    /** A list of ids kept on the user: favourite schedules, favourite news, my content. */
    private Response favourites(Request r, String key) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        String name = key.equals("favoriteNews") ? "news" : key;
        return ok(Json.obj(name, Json.list(users.get(id), key)));
    }

    private Response setMember(Request r, String key, int item, boolean add) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        Map<String, Object> user = users.get(id);
        Set<Object> set = new LinkedHashSet<>();
        for (Object o : Json.list(user, key)) {
            set.add(((Number) o).intValue());
        }
        if (add) {
            set.add(item);
        } else {
            set.remove(item);
        }
        user.put(key, new ArrayList<>(set));
        return empty(204);
    }

    private Response interested(Request r) {
        Map<String, Object> body = r.json();
        return setMember(r, "schedules", Json.i(body, "scheduleId", 0), !Json.b(body, "isDeleted"));
    }

    private Response myContent(Request r, int item, boolean attach) {
        return setMember(r, "myContent", item, attach);
    }

    private Response rate(Request r, String kind) {
        Map<String, Object> rating = r.json();
        Integer user = userOf(r);
        rating.put("kind", kind);
        rating.put("by", user != null ? "u" + user : "t" + r.header("User-Token"));
        ratings.removeIf(old -> old.get("by").equals(rating.get("by")) && old.get("kind").equals(kind)
                && Json.i(old, "id", 0) == Json.i(rating, "id", 0));
        ratings.add(rating);
        return empty(204);
    }

    /** The ratings the caller gave. */
    private Response myRatings(Request r) {
        Integer user = userOf(r);
        String by = user != null ? "u" + user : "t" + r.header("User-Token");
        List<Object> mine = new ArrayList<>();
        for (Map<String, Object> rating : ratings) {
            if (by.equals(rating.get("by"))) {
                mine.add(rating);
            }
        }
        return ok(Json.obj("ratings", mine));
    }

    /** The ratings kept, of all raters and both kinds ("kind", "by"), for the tests. */
    public synchronized List<Map<String, Object>> postedRatings() {
        return new ArrayList<>(ratings);
    }

    private String voter(Request r) {
        Integer user = userOf(r);
        return user != null ? "u" + user : "t" + r.header("User-Token");
    }

    private Response vote(Request r, int poll) {
        Map<String, Integer> pollVotes = votes.computeIfAbsent(poll, k -> new LinkedHashMap<>());
        String voter = voter(r);
        if (pollVotes.containsKey(voter)) {
            return error(400, "Je hebt al gestemd.");
        }
        pollVotes.put(voter, Json.i(r.json(), "answerId", 0));
        return json(201, Json.obj("pollId", poll, "votes", pollVotes.size()));
    }

    private Response voted(Request r, int poll) {
        return ok(Json.obj("voted", votes.getOrDefault(poll, new HashMap<>()).containsKey(voter(r))));
    }

    // ---- timeline ----

    private int accountOf(Request r) {
        List<String> codes = r.accountCodes();
        Map<String, Object> event = codes.isEmpty() ? null : data.eventByCode(codes.get(0));
        return event == null ? 0 : Json.i(event, "id", 0);
    }

    /** A timeline message as the caller sees it. */
    private Map<String, Object> message(Map<String, Object> row, Integer user) {
        Map<String, Object> out = Json.copy(row);
        int id = Json.i(row, "id", 0);
        List<Object> likes = Json.list(row, "likes");
        out.remove("likes");
        out.remove("flags");
        out.remove("accountId");
        out.put("likesNumber", likes.size());
        out.put("youLikedIt", user != null && likes.contains(Long.valueOf(user)));
        int count = 0;
        for (Map<String, Object> reaction : reactions.since(0)) {
            if (Json.i(reaction, "messageId", 0) == id) {
                count++;
            }
        }
        out.put("reactionsNumber", count);
        List<Object> logos = new ArrayList<>();
        for (Object o : Json.list(row, "logos")) {
            int image = Json.i(Json.map(o), "imageId", 0);
            logos.add(Json.obj("imageId", image, "imageUrl", photoUrl(image)));
        }
        out.put("logos", logos);
        return out;
    }

    private Response timelineList(Request r) {
        long t = r.since();
        int account = accountOf(r);
        Integer user = userOf(r);
        List<Object> updated = new ArrayList<>();
        for (Map<String, Object> row : timeline.since(t)) {
            if (Json.i(row, "accountId", 0) == account) {
                updated.add(message(row, user));
            }
        }
        List<Integer> deleted = timeline.removedSince(t);
        return stamped(r, !updated.isEmpty() || !deleted.isEmpty(), Json.obj("updated", updated, "deleted", deleted));
    }

    private Response timelineVersion(Request r) {
        long t = r.since();
        if (t > 0 && timeline.lastChange() <= t) {
            return empty(304).header("EO-Timestamp", String.valueOf(clock));
        }
        return ok(Json.obj("version", timeline.lastChange())).header("EO-Timestamp", String.valueOf(clock));
    }

    private static String nowUtc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private Response postMessage(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        Map<String, Object> body = r.json();
        int editId = Json.i(Json.obj("v", r.header("Timeline-Message-Id")), "v", 0);
        Map<String, Object> row;
        if (editId > 0) {
            row = timeline.get(editId);
            if (row == null) {
                return error(404, "Bericht niet gevonden.");
            }
            if (Json.i(row, "userId", 0) != user) {
                return error(403, "Dit bericht is van een ander.");
            }
        } else {
            row = Json.obj("userId", user, "postedAtUtc", nowUtc(), "accountId", accountOf(r), "likes", new ArrayList<>());
        }
        row.put("message", Json.s(body, "message"));
        if (body.containsKey("tags")) {
            row.put("tags", body.get("tags"));
        }
        List<Object> logos = Json.b(body, "resetImage") ? new ArrayList<>() : new ArrayList<>(Json.list(row, "logos"));
        for (Object o : Json.list(body, "logos")) {
            Map<String, Object> logo = Json.map(o);
            int image = logo.containsKey("imageBase64") ? storeUpload(Json.s(logo, "imageBase64")) : Json.i(logo, "imageId", 0);
            if (image > 0) {
                logos.add(Json.obj("imageId", image));
            }
        }
        row.put("logos", logos);
        timeline.put(row, tick());
        return ok(message(row, user));
    }

    private Response messageDetails(Request r, int id) {
        Map<String, Object> row = timeline.get(id);
        if (row == null) {
            return error(404, "Bericht niet gevonden.");
        }
        Map<String, Object> out = message(row, userOf(r));
        out.put("likes", Json.list(row, "likes"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> reaction : reactions.since(0)) {
            if (Json.i(reaction, "messageId", 0) == id) {
                list.add(Json.obj("id", reaction.get("id"), "message", reaction.get("message"),
                        "userId", reaction.get("userId"), "postedAtUtc", reaction.get("postedAtUtc")));
            }
        }
        out.put("reactions", list);
        return ok(out);
    }

    private Response deleteMessage(Request r, int id) {
        Integer user = userOf(r);
        Map<String, Object> row = timeline.get(id);
        if (row == null) {
            return error(404, "Bericht niet gevonden.");
        }
        if (user == null || Json.i(row, "userId", 0) != user) {
            return error(403, "Je kunt alleen je eigen berichten verwijderen.");
        }
        long stamp = tick();
        timeline.remove(id, stamp);
        for (Map<String, Object> reaction : reactions.since(0)) {
            if (Json.i(reaction, "messageId", 0) == id) {
                reactions.remove(Json.i(reaction, "id", 0), stamp);
            }
        }
        return empty(204);
    }

    private Response postReaction(Request r, int messageId) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        if (timeline.get(messageId) == null) {
            return error(404, "Bericht niet gevonden.");
        }
        int editId = Json.i(Json.obj("v", r.header("Reaction-Id")), "v", 0);
        Map<String, Object> row = editId > 0 ? reactions.get(editId) : null;
        if (row == null) {
            row = Json.obj("messageId", messageId, "userId", user, "postedAtUtc", nowUtc());
        } else if (Json.i(row, "userId", 0) != user) {
            return error(403, "Deze reactie is van een ander.");
        }
        row.put("message", Json.s(r.json(), "message"));
        long stamp = tick();
        reactions.put(row, stamp);
        timeline.touch(messageId, stamp);
        return ok(Json.obj("id", row.get("id"), "message", row.get("message"), "userId", row.get("userId"),
                "postedAtUtc", row.get("postedAtUtc")));
    }

    private Response deleteReaction(Request r, int id) {
        Integer user = userOf(r);
        Map<String, Object> row = reactions.get(id);
        if (row == null) {
            return error(404, "Reactie niet gevonden.");
        }
        if (user == null || Json.i(row, "userId", 0) != user) {
            return error(403, "Je kunt alleen je eigen reacties verwijderen.");
        }
        long stamp = tick();
        reactions.remove(id, stamp);
        timeline.touch(Json.i(row, "messageId", 0), stamp);
        return empty(204);
    }

    private Response likeMessage(Request r, int id) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        Map<String, Object> row = timeline.get(id);
        if (row == null) {
            return error(404, "Bericht niet gevonden.");
        }
        List<Object> likes = new ArrayList<>(Json.list(row, "likes"));
        likes.remove(Long.valueOf(user));
        if (Json.b(r.json(), "set")) {
            likes.add(Long.valueOf(user));
        }
        row.put("likes", likes);
        timeline.touch(id, tick());
        return empty(204);
    }

    /** Flags (or unflags) a message or reaction for the organiser's moderation. */
    private Response flag(Request r, Table table, int id) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        Map<String, Object> row = table.get(id);
        if (row == null) {
            return error(404, "Niet gevonden.");
        }
        List<Object> flags = new ArrayList<>(Json.list(row, "flags"));
        flags.remove(Long.valueOf(user));
        if (Json.b(r.json(), "set")) {
            flags.add(Long.valueOf(user));
        }
        row.put("flags", flags);
        log.println("  flags on " + (table == timeline ? "message " : "reaction ") + id + ": " + flags);
        return empty(204);
    }

    // ---- chat ----

    private Response chatList(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        long t = r.since();
        List<Object> updated = new ArrayList<>();
        for (Map<String, Object> chat : chats.since(t)) {
            if (Json.i(chat, "author-id", 0) == user || Json.i(chat, "recipient-id", 0) == user) {
                updated.add(Json.obj("id", chat.get("id"), "fields", chat));
            }
        }
        Map<String, Object> section = Json.obj("title", "mm_private_messages", "updated", updated, "deleted", new ArrayList<>());
        return stamped(r, !updated.isEmpty(), Json.obj("sections", Arrays.asList(section)));
    }

    private Response postChat(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        Map<String, Object> body = r.json();
        int recipient = Json.i(body, "recipientId", 0);
        if (users.get(recipient) == null) {
            return error(404, "Onbekende ontvanger.");
        }
        Map<String, Object> chat = Json.obj("text", Json.s(body, "text"), "created-at", System.currentTimeMillis(),
                "author-id", user, "recipient-id", recipient);
        chats.put(chat, tick());
        return json(201, chat);
    }

    // ---- invitations and meetings ----

    private Map<String, Object> meetingFields(Map<String, Object> meeting) {
        return Json.obj("meetingId", meeting.get("id"), "location-id", Json.i(meeting, "location-id", 0),
                "title", Json.s(meeting, "title"), "description", Json.s(meeting, "description"),
                "from", Json.s(meeting, "from"), "till", Json.s(meeting, "till"));
    }

    /**
     * A meeting as a private program item of the user. Its state (0 open, 1 accepted, 2 declined)
     * is the user's answer to the invitation; for the author it is 1 once someone accepted, 0 while
     * someone has not answered, else 2.
     */
    private Map<String, Object> meetingProgram(Map<String, Object> meeting, int user) {
        List<Object> people = new ArrayList<>();
        people.add(Json.obj("id", meeting.get("authorId")));
        int answer = -1;
        boolean accepted = false;
        boolean open = false;
        for (Map<String, Object> invitation : invitations.since(0)) {
            if (Json.i(invitation, "meetingId", 0) == Json.i(meeting, "id", 0)) {
                int state = Json.i(invitation, "state", 0);
                if (state == 1) {
                    people.add(Json.obj("id", invitation.get("invitedId")));
                }
                if (Json.i(invitation, "invitedId", 0) == user) {
                    answer = state;
                }
                accepted |= state == 1;
                open |= state == 0;
            }
        }
        String lang = data.language();
        return Json.obj("id", meeting.get("id"), "location-id", Json.i(meeting, "location-id", 0),
                "start-time", meeting.get("from"), "end-time", meeting.get("till"), "isPrivate", true,
                "state", answer != -1 ? answer : accepted ? 1 : open ? 0 : 2, "users", people,
                "localization", Arrays.asList(
                        Json.obj("locale", lang, "field", "title", "value", Json.s(meeting, "title")),
                        Json.obj("locale", lang, "field", "full-description", "value", Json.s(meeting, "description"))));
    }

    private Response invitationList(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> invitation : invitations.since(0)) {
            if (Json.i(invitation, "invitedId", 0) == user || Json.i(invitation, "authorId", 0) == user) {
                Map<String, Object> item = Json.copy(invitation);
                item.put("meeting", meetingFields(meetings.get(Json.i(invitation, "meetingId", 0))));
                out.add(item);
            }
        }
        return ok(out);
    }

    private Response invite(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        Map<String, Object> body = r.json();
        if (Json.s(body, "from").isEmpty() || Json.s(body, "till").isEmpty()) {
            return error(400, "Kies een tijd voor de afspraak.");
        }
        long stamp = tick();
        Map<String, Object> meeting = Json.obj("authorId", user, "title", Json.s(body, "title"),
                "description", Json.s(body, "description"), "from", Json.s(body, "from"), "till", Json.s(body, "till"),
                "location-id", Json.i(body, "location-id", 0));
        meetings.put(meeting, stamp);
        for (Object invited : Json.list(body, "invitedIds")) {
            invitations.put(Json.obj("authorId", user, "invitedId", invited, "meetingId", meeting.get("id"), "state", 0), stamp);
        }
        return json(201, meetingFields(meeting));
    }

    private Response review(Request r, int id) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        Map<String, Object> invitation = invitations.get(id);
        if (invitation == null || Json.i(invitation, "invitedId", 0) != user) {
            return error(404, "Uitnodiging niet gevonden.");
        }
        invitation.put("state", Json.i(r.json(), "state", 0));
        long stamp = tick();
        invitations.touch(id, stamp);
        Map<String, Object> meeting = meetings.get(Json.i(invitation, "meetingId", 0));
        meetings.touch(Json.i(meeting, "id", 0), stamp);
        return ok(meetingProgram(meeting, user));
    }

    /** The caller's meetings: the ones set up or accepted. */
    private List<Map<String, Object>> meetingsOf(int user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> meeting : meetings.since(0)) {
            boolean mine = Json.i(meeting, "authorId", 0) == user;
            for (Map<String, Object> invitation : invitations.since(0)) {
                if (Json.i(invitation, "meetingId", 0) == Json.i(meeting, "id", 0)
                        && Json.i(invitation, "invitedId", 0) == user && Json.i(invitation, "state", 0) == 1) {
                    mine = true;
                }
            }
            if (mine) {
                out.add(meeting);
            }
        }
        return out;
    }

    private Response meetingList(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        List<Object> updated = new ArrayList<>();
        for (Map<String, Object> meeting : meetingsOf(user)) {
            updated.add(Json.obj("id", meeting.get("id"), "fields", meetingProgram(meeting, user)));
        }
        return ok(Arrays.asList(Json.obj("title", "privateMeetings", "updated", updated, "deleted", new ArrayList<>())));
    }

    private Response meetingTimes(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        List<Object> busy = new ArrayList<>();
        for (Map<String, Object> meeting : meetingsOf(user)) {
            busy.add(Json.obj("start-time", meeting.get("from"), "end-time", meeting.get("till")));
        }
        return ok(Json.obj("meetings", busy));
    }

    // ---- suggest and swipe ----

    /** The kept swipes of a user, for tests: other user id to state (1 like, 2 dislike). */
    public synchronized Map<Integer, Integer> swipes(int user) {
        return new HashMap<>(swipes.getOrDefault(user, new HashMap<>()));
    }

    private Response swipeList(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, Integer> rating : swipes.getOrDefault(user, new HashMap<>()).entrySet()) {
            out.add(Json.obj("id", rating.getKey(), "mark", rating.getValue()));
        }
        return ok(out).header("EO-Timestamp", String.valueOf(clock));
    }

    private Response swipeRate(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        Map<Integer, Integer> mine = swipes.computeIfAbsent(user, k -> new LinkedHashMap<>());
        for (Object o : r.jsonArray()) {
            Map<String, Object> rating = Json.map(o);
            mine.put(Json.i(rating, "id", 0), Json.i(rating, "state", 0));
        }
        return empty(204);
    }

    private Response swipeMatches(Request r) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, Integer> rating : swipes.getOrDefault(user, new HashMap<>()).entrySet()) {
            Integer back = swipes.getOrDefault(rating.getKey(), new HashMap<>()).get(user);
            if (rating.getValue() == 1 && back != null && back == 1) {
                out.add(rating.getKey());
            }
        }
        return ok(out);
    }

    // ---- bucket list ----

    private Map<String, Object> goalOut(Map<String, Object> goal) {
        Map<String, Object> out = Json.copy(goal);
        out.remove("userToken");
        int image = Json.i(goal, "imageId", 0);
        if (image > 0) {
            out.put("imageUrl", photoUrl(image));
        }
        return out;
    }

    private Response goalList(Request r, String otherUser) {
        Integer user = userOf(r);
        String token = r.header("User-Token");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> goal : goals.since(0)) {
            boolean show;
            if (otherUser != null) {
                show = Json.i(goal, "userId", 0) == Integer.parseInt(otherUser) && !Json.b(goal, "isPrivate");
            } else if (user != null) {
                show = Json.i(goal, "userId", 0) == user;
            } else {
                show = !token.isEmpty() && Json.i(goal, "userId", 0) == 0 && token.equals(Json.s(goal, "userToken"));
            }
            if (show) {
                out.add(goalOut(goal));
            }
        }
        return ok(out);
    }

    private Map<String, Object> goalOfCaller(Request r, int id) {
        Map<String, Object> goal = goals.get(id);
        if (goal == null) {
            return null;
        }
        Integer user = userOf(r);
        boolean mine = user != null ? Json.i(goal, "userId", 0) == user
                : r.header("User-Token").equals(Json.s(goal, "userToken"));
        return mine ? goal : null;
    }

    private Response postGoal(Request r) {
        Integer user = userOf(r);
        String token = r.header("User-Token");
        if (user == null && token.isEmpty()) {
            return unauthorised();
        }
        int id = Json.i(Json.obj("v", r.header("Goal-Id")), "v", 0);
        Map<String, Object> goal;
        if (id > 0) {
            goal = goalOfCaller(r, id);
            if (goal == null) {
                return error(404, "Doel niet gevonden.");
            }
        } else {
            goal = Json.obj("userId", user == null ? 0 : user, "userToken", user == null ? token : "");
        }
        Map<String, Object> body = r.json();
        goal.put("title", Json.s(body, "title"));
        goal.put("description", Json.s(body, "description"));
        goal.put("priority", Json.i(body, "priority", 0));
        goal.put("isPrivate", Json.b(body, "isPrivate"));
        int status = Json.i(body, "status", 0);
        boolean completed = status >= 100;
        if (completed && !Json.b(goal, "isCompleted")) {
            goal.put("achievedDateUtc", nowUtc());
        } else if (!completed) {
            goal.remove("achievedDateUtc");
        }
        goal.put("status", status);
        goal.put("isCompleted", completed);
        String due = Json.s(body, "dueDate");
        if (due.length() >= 19) {
            goal.put("dueDateUtc", due.substring(0, 10) + "T" + due.substring(11, 19));
        } else {
            goal.remove("dueDateUtc");
        }
        if (body.containsKey("imageBase64")) {
            goal.put("imageId", storeUpload(Json.s(body, "imageBase64")));
        } else if (Json.b(body, "resetImage")) {
            goal.remove("imageId");
            goal.remove("imageUrl");
        }
        goals.put(goal, tick());
        return ok(goalOut(goal));
    }

    private Response deleteGoal(Request r) {
        int id = Json.i(Json.obj("v", r.header("Goal-Id")), "v", 0);
        if (goalOfCaller(r, id) == null) {
            return error(404, "Doel niet gevonden.");
        }
        goals.remove(id, tick());
        return empty(204);
    }

    // ---- teams ----

    private Response teamList(Request r) {
        long t = r.since();
        List<Object> updated = new ArrayList<>();
        List<Object> logos = new ArrayList<>();
        for (Map<String, Object> team : teams.since(t)) {
            Map<String, Object> fields = localized(team);
            int id = Json.i(team, "id", 0);
            int likes = 0;
            for (Map<String, Object> user : users.since(0)) {
                if (Json.list(user, "teamLikes").contains(Long.valueOf(id))) {
                    likes++;
                }
            }
            fields.put("likes", likes);
            updated.add(Json.obj("id", id, "fields", fields));
            int logo = Json.i(team, "logoId", 0);
            if (logo > 0) {
                logos.add(Json.obj("id", logo, "fields", Json.obj("id", logo, "link", imageUrl(logo), "originalLink", imageUrl(logo))));
            }
        }
        List<Integer> deleted = teams.removedSince(t);
        List<Object> sections = Arrays.asList(
                Json.obj("title", "teams", "updated", updated, "deleted", deleted),
                Json.obj("title", "logos", "updated", logos, "deleted", new ArrayList<>()));
        return stamped(r, !updated.isEmpty() || !deleted.isEmpty(), Json.obj("sections", sections));
    }

    /** The caller's liked teams, as the full list of team ids. */
    private Response likeTeams(Request r) {
        Integer id = userOf(r);
        if (id == null || users.get(id) == null) {
            return unauthorised();
        }
        Map<String, Object> user = users.get(id);
        Set<Object> before = new HashSet<>(Json.list(user, "teamLikes"));
        List<Object> now = new ArrayList<>();
        for (Object team : Json.list(r.json(), "teamIds")) {
            now.add(((Number) team).longValue());
        }
        user.put("teamLikes", now);
        Set<Object> changed = new HashSet<>(before);
        changed.addAll(now);
        long stamp = tick();
        for (Object team : changed) {
            if (before.contains(team) != now.contains(team)) {
                teams.touch(((Number) team).intValue(), stamp);
            }
        }
        return empty(204);
    }

    // ---- notifications, devices, statistics, mail ----

    private Response notifications(Request r, boolean forUser, boolean oneEvent) {
        Integer user = userOf(r);
        if (forUser && user == null) {
            return unauthorised();
        }
        Set<Integer> accounts = new HashSet<>();
        if (!oneEvent) {
            accounts.add(0);
        }
        for (String code : r.accountCodes()) {
            Map<String, Object> event = data.eventByCode(code);
            if (event != null) {
                accounts.add(Json.i(event, "id", 0));
            }
        }
        long t = r.since();
        List<Object> updated = new ArrayList<>();
        for (Map<String, Object> row : notifications.since(t)) {
            boolean personal = row.containsKey("userId");
            boolean mine = forUser ? personal && Json.i(row, "userId", 0) == user : !personal;
            if (mine && accounts.contains(Json.i(row, "accountId", 0))) {
                Map<String, Object> fields = localized(row);
                fields.remove("userId");
                updated.add(Json.obj("id", row.get("id"), "fields", fields));
            }
        }
        List<Integer> deleted = notifications.removedSince(t);
        Map<String, Object> section = Json.obj("title", "notifications", "updated", updated, "deleted", deleted);
        return stamped(r, !updated.isEmpty() || !deleted.isEmpty(), Json.obj("sections", Arrays.asList(section)));
    }

    private Response registerDevice(Request r) {
        Map<String, Object> body = r.json();
        String id = Json.s(body, "registration-id");
        if (id.isEmpty()) {
            return error(400, "Geen registratie-id.");
        }
        Map<String, Object> device = devices.computeIfAbsent(id, k -> Json.obj("accounts", new ArrayList<>()));
        device.put("platform-id", body.get("platform-id"));
        device.put("device-os", body.get("device-os"));
        device.put("language", r.header("Accept-Language"));
        Integer user = userOf(r);
        if (user != null) {
            device.put("userId", user);
        }
        return empty(204);
    }

    private Response unsubscribeDevice(Request r) {
        Map<String, Object> body = r.json();
        String id = Json.s(body, "registration-id");
        Map<String, Object> device = devices.get(id);
        if (device == null) {
            return error(400, "Onbekend toestel.");
        }
        if (Json.b(body, "commonUnsubscribe")) {
            devices.remove(id);
        } else {
            device.remove("userId");
        }
        return empty(204);
    }

    /** The device a user signs in on (the sign-in's deviceId) gets that user's pushes until it unsubscribes. */
    private void signInDevice(Map<String, Object> user) {
        String id = Json.s(user, "deviceId");
        if (!id.isEmpty()) {
            devices.computeIfAbsent(id, k -> Json.obj("accounts", new ArrayList<>())).put("userId", Json.i(user, "id", 0));
        }
    }

    /** A copy of what the server keeps for the device with this registration id, or null. */
    public synchronized Map<String, Object> device(String registrationId) {
        Map<String, Object> device = devices.get(registrationId);
        return device == null ? null : new LinkedHashMap<>(device);
    }

    private Response deviceAccount(Request r, boolean add) {
        String id = add ? Json.s(r.json(), "deviceId") : r.query.getOrDefault("deviceId", "");
        Map<String, Object> device = devices.computeIfAbsent(id, k -> Json.obj("accounts", new ArrayList<>()));
        List<Object> accounts = new ArrayList<>(Json.list(device, "accounts"));
        for (String code : r.accountCodes()) {
            accounts.remove(code);
            if (add) {
                accounts.add(code);
            }
        }
        device.put("accounts", accounts);
        return empty(204);
    }

    private Response deviceLanguage(Request r) {
        Map<String, Object> device = devices.computeIfAbsent(match.group(1), k -> Json.obj("accounts", new ArrayList<>()));
        device.put("language", r.header("Accept-Language"));
        return empty(204);
    }

    /** The language the device with this registration id last sent, for the tests; null if none. */
    public synchronized String deviceLanguage(String deviceId) {
        Map<String, Object> device = devices.get(deviceId);
        return device == null ? null : (String) device.get("language");
    }

    private Response statistic(Request r) {
        Map<String, Object> statistic = r.json();
        statistic.put("receivedAtUtc", nowUtc());
        statistics.add(statistic);
        return ok(Json.obj("count", statistics.size()));
    }

    private Response mail(Request r) {
        Map<String, Object> mail = r.json();
        if (Json.s(mail, "email").isEmpty() || Json.s(mail, "message").isEmpty()) {
            return error(400, "Vul je e-mailadres en bericht in.");
        }
        mails.add(mail);
        log.println("  mail from " + Json.s(mail, "email") + ": " + Json.s(mail, "message"));
        return empty(204);
    }

    /** The mails the server took, oldest first, for the tests. */
    public synchronized List<Map<String, Object>> postedMails() {
        return new ArrayList<>(mails);
    }

    // ---- user gallery ----

    private Map<String, Object> photoOut(Map<String, Object> photo) {
        return Json.obj("id", photo.get("id"), "albumId", photo.get("albumId"), "link", photoUrl(Json.i(photo, "imageId", 0)));
    }

    private Response gallery(Request r, boolean shared) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        long t = r.since();
        List<Object> albumList = new ArrayList<>();
        Set<Integer> albumIds = new HashSet<>();
        if (shared) {
            // Another user's album is in the shared gallery with the images that were shared from it.
            for (Map<String, Object> photo : photos.since(0)) {
                Map<String, Object> album = albums.get(Json.i(photo, "albumId", 0));
                if (Json.b(photo, "shared") && album != null && Json.i(album, "userId", 0) != user) {
                    albumIds.add(Json.i(album, "id", 0));
                }
            }
        } else {
            for (Map<String, Object> album : albums.since(0)) {
                if (Json.i(album, "userId", 0) == user) {
                    albumIds.add(Json.i(album, "id", 0));
                }
            }
        }
        for (Map<String, Object> album : albums.since(t)) {
            if (albumIds.contains(Json.i(album, "id", 0))) {
                albumList.add(album);
            }
        }
        List<Object> photoList = new ArrayList<>();
        for (Map<String, Object> photo : photos.since(t)) {
            if (albumIds.contains(Json.i(photo, "albumId", 0)) && (!shared || Json.b(photo, "shared"))) {
                photoList.add(photoOut(photo));
            }
        }
        List<Integer> goneAlbums = albums.removedSince(t);
        List<Integer> gonePhotos = photos.removedSince(t);
        boolean changed = !albumList.isEmpty() || !photoList.isEmpty() || !goneAlbums.isEmpty() || !gonePhotos.isEmpty();
        return stamped(r, changed, Json.obj(
                "albums", Json.obj("updated", albumList, "deleted", goneAlbums),
                "images", Json.obj("updated", photoList, "deleted", gonePhotos)));
    }

    private Response saveAlbum(Request r, int id) {
        Integer user = userOf(r);
        if (user == null) {
            return unauthorised();
        }
        Map<String, Object> album = id > 0 ? albums.get(id) : Json.obj("userId", user);
        if (album == null || Json.i(album, "userId", 0) != user) {
            return error(404, "Album niet gevonden.");
        }
        album.put("title", Json.s(r.json(), "title"));
        albums.put(album, tick());
        return ok(album);
    }

    private Response deleteAlbum(Request r, int id) {
        Integer user = userOf(r);
        Map<String, Object> album = albums.get(id);
        if (album == null || user == null || Json.i(album, "userId", 0) != user) {
            return error(404, "Album niet gevonden.");
        }
        long stamp = tick();
        albums.remove(id, stamp);
        for (Map<String, Object> photo : photos.since(0)) {
            if (Json.i(photo, "albumId", 0) == id) {
                photos.remove(Json.i(photo, "id", 0), stamp);
            }
        }
        return empty(204);
    }

    private Response addPhoto(Request r, int albumId) {
        Integer user = userOf(r);
        Map<String, Object> album = albums.get(albumId);
        if (album == null || user == null || Json.i(album, "userId", 0) != user) {
            return error(404, "Album niet gevonden.");
        }
        if (r.body.length == 0) {
            return error(400, "Geen afbeelding ontvangen.");
        }
        int image = nextUpload++;
        uploads.put(image, r.body);
        Map<String, Object> photo = photos.put(Json.obj("albumId", albumId, "imageId", image), tick());
        return ok(photoOut(photo));
    }

    /** The image with this id when it is in one of the user's albums, else null. */
    private Map<String, Object> ownPhoto(Integer user, int id) {
        Map<String, Object> photo = photos.get(id);
        Map<String, Object> album = photo == null ? null : albums.get(Json.i(photo, "albumId", 0));
        return album == null || user == null || Json.i(album, "userId", 0) != user ? null : photo;
    }

    private Response deletePhoto(Request r, int id) {
        if (ownPhoto(userOf(r), id) == null) {
            return error(404, "Foto niet gevonden.");
        }
        photos.remove(id, tick());
        return empty(204);
    }

    /** Shares one of the caller's images, the one whose "id" the body gives, with the other users. */
    private Response sharePhoto(Request r) {
        Map<String, Object> photo = ownPhoto(userOf(r), Json.i(r.json(), "id", 0));
        if (photo == null) {
            return error(404, "Foto niet gevonden.");
        }
        photo.put("shared", true);
        long stamp = tick();
        photos.touch(Json.i(photo, "id", 0), stamp);
        albums.touch(Json.i(photo, "albumId", 0), stamp);
        return empty(204);
    }

    // ---- images and pages ----

    private Response image(int id) throws IOException {
        if (uploads.containsKey(id)) {
            return upload(id);
        }
        String color = data.imageColor(id);
        int width = 96;
        int height = 96;
        EventData.Item item = data.sections.getOrDefault("logos", new LinkedHashMap<>()).get(id);
        if (item != null) {
            width = Json.i(item.fields, "width", width);
            height = Json.i(item.fields, "height", height);
        }
        return new Response(200, Images.solidPng(color == null ? "#9E9E9E" : color, width, height), "image/png");
    }

    private Response upload(int id) {
        byte[] bytes = uploads.get(id);
        return bytes == null ? error(404, "Afbeelding niet gevonden.") : new Response(200, bytes, "image/jpeg");
    }

    /** The locations of a floor that have an "area" ("x1,y1,x2,y2") on its plan. */
    private List<Map<String, Object>> floorAreas(int floor) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (EventData.Item item : data.sections.getOrDefault("locations", new LinkedHashMap<>()).values()) {
            if (Json.i(item.fields, "floor", 0) == floor && item.fields.containsKey("area")) {
                out.add(item.fields);
            }
        }
        return out;
    }

    private Response floorPage(int id) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><body>\n");
        html.append("<img src=\"").append(baseUrl()).append("floors/").append(id).append(".png\" usemap=\"#floor").append(id).append("\">\n");
        html.append("<map name=\"floor").append(id).append("\">\n");
        for (Map<String, Object> location : floorAreas(id)) {
            String title = Json.s(Json.map(location.get(data.language())), "title");
            html.append("  <area shape=\"rect\" coords=\"").append(Json.s(location, "area"))
                    .append("\" href=\"#location-").append(Json.i(location, "id", 0))
                    .append("\" alt=\"").append(title.replace("&", "&amp;").replace("\"", "&quot;")).append("\">\n");
        }
        html.append("</map>\n</body></html>\n");
        return new Response(200, html.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private Response floorImage(int id) throws IOException {
        List<String> rects = new ArrayList<>();
        for (Map<String, Object> location : floorAreas(id)) {
            rects.add(Json.s(location, "area"));
        }
        return new Response(200, Images.floorPng("#F5F5F5", "#90CAF9", rects, 800, 600), "image/png");
    }

    /** A web page of the data file's "pages" (web containers, registration links, ...). */
    private Response page(int id) {
        for (Map<String, Object> page : data.list("pages")) {
            if (Json.i(page, "id", 0) == id) {
                String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + Json.s(page, "title")
                        + "</title></head><body><h1>" + Json.s(page, "title") + "</h1>\n" + Json.s(page, "html") + "\n</body></html>\n";
                return new Response(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            }
        }
        return error(404, "Pagina niet gevonden.");
    }

    // ---- the Twitter feed and Twitter's API ----

    /** The path of the configuration's sn.tweetSourceURL on this server, or null when it is elsewhere. */
    private String tweetSourcePath() {
        String url = Json.s(data.config(), "sn.tweetSourceURL");
        return url.startsWith(baseUrl()) ? url.substring(baseUrl().length()).replaceFirst("[?#].*", "") : null;
    }

    /**
     * The feed as Twitter's search gives it, newest first: the file's "tweets", each posted
     * "hoursAgo" hours before now by "name" (@"screenName"), with the picture of image id "image"
     * when it has one.
     */
    private Response tweets() {
        List<Map<String, Object>> tweets = data.list("tweets");
        tweets.sort((a, b) -> Integer.compare(Json.i(a, "hoursAgo", 0), Json.i(b, "hoursAgo", 0)));
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Object> statuses = new ArrayList<>();
        for (Map<String, Object> tweet : tweets) {
            Map<String, Object> user = Json.obj("name", Json.s(tweet, "name"), "screen_name", Json.s(tweet, "screenName"),
                    "profile_image_url_https", tweet.containsKey("image") ? imageUrl(Json.i(tweet, "image", 0)) : "");
            Date createdAt = new Date(System.currentTimeMillis() - Json.i(tweet, "hoursAgo", 0) * 3600000L);
            statuses.add(Json.obj("id_str", Json.s(tweet, "id"), "created_at", format.format(createdAt),
                    "text", Json.s(tweet, "text"), "user", user));
        }
        return ok(Json.obj("statuses", statuses));
    }

    /** The Twitter account that the request's bearer token, one of the Twitter sign-in's, stands for; null for none. */
    private String twitterAccount(Request r) {
        String auth = r.header("Authorization");
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        return "twitter".equals(socialTokens.get(token)) ? identity("twitter", token) : null;
    }

    private static String twitterId(String account) {
        // Twitter assigns its own numeric user ids, but this stub derives the id from the account
        // string, so one account always gets the same id. The retweet route compares its path id
        // against this same value.
        return String.valueOf(account.hashCode() & 0x7fffffff);
    }

    private static Response twitterError(int status, String title, String detail) {
        return json(status, Json.obj("title", title, "detail", detail, "status", status));
    }

    /** Twitter's users/me: the id and name of the signed-in account. */
    private Response twitterMe(Request r) {
        String account = twitterAccount(r);
        if (account == null) {
            return twitterError(401, "Unauthorized", "Unauthorized");
        }
        return ok(Json.obj("data", Json.obj("id", twitterId(account), "username", account.replaceFirst("@.*", ""))));
    }

    /** Twitter's retweet: the signed-in account retweets the feed's tweet {"tweet_id"}; kept and printed. */
    private Response retweet(Request r, String userId) {
        String account = twitterAccount(r);
        if (account == null) {
            return twitterError(401, "Unauthorized", "Unauthorized");
        }
        if (!userId.equals(twitterId(account))) {
            return twitterError(403, "Forbidden", "You are not permitted to retweet as user " + userId + ".");
        }
        String tweetId = Json.s(r.json(), "tweet_id");
        for (Map<String, Object> tweet : data.list("tweets")) {
            if (Json.s(tweet, "id").equals(tweetId)) {
                retweets.add(Json.obj("account", account, "tweetId", tweetId, "text", Json.s(tweet, "text")));
                log.println("  retweet by " + account + " of tweet " + tweetId + ": " + Json.s(tweet, "text"));
                return ok(Json.obj("data", Json.obj("retweeted", true)));
            }
        }
        return twitterError(404, "Not Found Error", "Could not find tweet with id: [" + tweetId + "].");
    }

    /** A page of the data file's "pages" as a PDF document: a PDF page for each paragraph of its html. */
    private Response pagePdf(int id) {
        for (Map<String, Object> page : data.list("pages")) {
            if (Json.i(page, "id", 0) == id) {
                List<String> paragraphs = new ArrayList<>();
                for (String paragraph : Json.s(page, "html").split("</p>")) {
                    String text = paragraph.replaceAll("<[^>]*>", "").trim();
                    if (!text.isEmpty()) {
                        paragraphs.add(text);
                    }
                }
                return new Response(200, Pdfs.pdf(Json.s(page, "title"), paragraphs), "application/pdf");
            }
        }
        return error(404, "Pagina niet gevonden.");
    }

    // ---- social sign-in services ----

    /**
     * The authorise step of a social network's sign-in: a redirect to the redirect_uri with a new
     * token, as access_token in the fragment for the implicit flow (response_type=token) and as
     * code with the state in the query otherwise.
     */
    private Response authorise(Request r, String network) throws IOException {
        // A real OAuth 2.0 authorisation server signs the user in, asks for consent and checks the
        // client_id and the registered redirect_uri before redirecting. This stub checks only that
        // a redirect_uri is present and redirects at once with a fresh token.
        String redirect = r.query.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            return error(400, "redirect_uri ontbreekt.");
        }
        String token = network + "-" + UUID.randomUUID().toString().replace("-", "");
        socialTokens.put(token, network);
        String location;
        // The implicit-flow fragment here carries no state, whereas OAuth 2.0 returns the
        // request's state in that redirect whenever the request sent one.
        if ("token".equals(r.query.get("response_type"))) {
            location = redirect + "#access_token=" + token + "&token_type=bearer&expires_in=3600";
        } else {
            // In OAuth 2.0 the code is exchanged at a token endpoint for an access token. Here the
            // code is already the token that socialTokens knows, so the app can present it
            // directly to socialLogin or as a Twitter bearer token.
            String state = r.query.getOrDefault("state", "");
            location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + token
                    + "&state=" + URLEncoder.encode(state, "UTF-8");
        }
        return empty(302).header("Location", location);
    }
}
