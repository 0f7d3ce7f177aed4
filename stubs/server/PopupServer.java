// Stand-in for the Popup app's backend server (the real one cannot be had): a small working
// replacement written from the app's own calls. Plain JDK (com.sun.net.httpserver), data in memory.
// It answers POST /api?cmd=NAME and /api.php?cmd=NAME (url-encoded or multipart bodies) with JSON,
// serves the uploaded profile photos on GET /images/<id>.jpg, and the pops' uploaded videos on GET /videos/<id>
// (for the video site stand-in, VideoSite.java, which shows them to the app).
// Start: java stubs/server/PopupServer.java [PORT]   (default 8080, bound to 127.0.0.1)
// In-process: PopupServer s = PopupServer.start(0); s.url(); ... s.stop();
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PopupServer {

    /** The 14 categories, ids 1..14 in this order; names equal the app's signin_string_array. */
    static final String[] CATEGORIES_EN = {"House Cleaning", "Tutor", "Cooking", "Pets", "Plants", "Car",
            "Computer", "Kids", "Delivery", "Grocery", "Massage", "Beauty", "Handyman", "Photographer"};
    static final String[] CATEGORIES_ZH = {"居家清潔", "家教", "烹飪", "寵物", "植栽", "汽車",
            "電腦", "兒童", "外送", "雜貨", "按摩", "美容", "水電修繕", "攝影師"};
    static final int START_CREDITS = 2;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class User {
        int id, age, credits = START_CREDITS;
        String email = "", password, firstName = "", lastName = "", phone = "", gender = "", fbToken;
        Integer image;
        final Set<String> invited = new LinkedHashSet<>();
    }

    static final class Pop {
        int id, owner;
        String serviceName, categoryID, description, price, qualifications, ytvideoID;
        double lat, lng;
    }

    static final class Request {
        int id, pop, customer;
        String status = "pending";
    }

    static final class Review {
        int id, pop, user, rate;
        String comment;
    }

    static final class Message {
        int id, from, to;
        String text, sendtime;
        boolean heldBack; // sent to a party for whom the chat was locked, not yet unlocked
        Group group; // set for a message in a group chat
        String status; // in a group chat: a join, leave or rename, as JSON ({"USER", "USERNAME", "TEXTCODE"})
    }

    /** A 1:1 conversation: locked for the party who did not open it until that party pays a credit. */
    static final class Chat {
        int opener;
        boolean unlocked;

        boolean lockedFor(int user) {
            return user != opener && !unlocked;
        }
    }

    /** A group chat. The app opens none, but shows what members write there from other clients (groupMessage). */
    static final class Group {
        int id, admin;
        String name;
        List<Integer> users;
    }

    static final class Device {
        final Map<String, String> info = new HashMap<>();
        String gcmID;
        Integer user;
    }

    /** One API call: its command, text fields, file parts, caller and the base URL it came in on. */
    static final class Call {
        String cmd, base;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        User user;

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        boolean zh() {
            return get("locale").replace('-', '_').equalsIgnoreCase("zh_TW");
        }

        String t(String en, String zh) {
            return zh() ? zh : en;
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Integer, Pop> pops = new LinkedHashMap<>();
    private final Map<Integer, Request> requests = new LinkedHashMap<>();
    private final List<Review> reviews = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Chat> chats = new HashMap<>();
    private final Map<String, Integer> purchases = new HashMap<>(); // purchaseToken -> user id
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<String, byte[]> videos = new HashMap<>(); // video id -> the uploaded bytes
    private int lastUser, lastPop, lastRequest, lastReview, lastMessage, lastImage, lastVideo;
    private final HttpServer http;

    private PopupServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static PopupServer start(int port) throws IOException {
        PopupServer server = new PopupServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PopupServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Popup server stand-in listening on " + server.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api") || path.equals("/api.php")) {
                Call c = readCall(ex);
                String body;
                synchronized (this) {
                    Device d = devices.get(c.get("UUID"));
                    c.user = d == null || d.user == null ? null : users.get(d.user);
                    body = json(dispatch(c));
                }
                send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/")) {
                byte[] image;
                synchronized (this) {
                    image = images.get(toInt(path.substring(8).replaceAll("\\..*", "")));
                }
                if (image == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", image);
            } else if (path.startsWith("/videos/")) {
                byte[] video;
                synchronized (this) {
                    video = videos.get(path.substring(8));
                }
                if (video == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "video/mp4", video);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Call readCall(HttpExchange ex) throws IOException {
        Call c = new Call();
        String host = ex.getRequestHeaders().getFirst("Host");
        c.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        readForm(ex.getRequestURI().getRawQuery(), c.params);
        c.cmd = c.get("cmd");
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            readMultipart(body, boundary.group(1), c);
        } else {
            readForm(new String(body, StandardCharsets.UTF_8), c.params);
        }
        return c;
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go to c.params (UTF-8 unless the part names a charset), file parts to c.files. */
    private static void readMultipart(byte[] body, String boundary, Call c) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // the CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next - 2; // the CRLF before the next delimiter
            int headerEnd = indexOf(body, blank, start);
            if (headerEnd >= 0 && headerEnd + 4 <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) {
                        c.files.put(name.group(1), content);
                    } else {
                        Matcher charset = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(headers);
                        Charset cs = charset.find() && Charset.isSupported(charset.group(1))
                                ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
                        c.params.put(name.group(1), new String(content, cs));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- commands

    private Object dispatch(Call c) {
        switch (c.cmd) {
            case "SignUp": return signUp(c);
            case "Login": return login(c);
            case "FacebookLogin": return facebookLogin(c);
            case "Logout": return logout(c);
            case "RegisterDevice": return registerDevice(c);
            case "RegisterToken": return registerToken(c);
            case "UserProfile": return userProfile(c);
            case "EditUserProfile": return editUserProfile(c);
            case "UploadUserImage": return uploadUserImage(c);
            case "ConfirmPurchase": return confirmPurchase(c);
            case "InviteFriends": return inviteFriends(c);
            case "Search": return search(c);
            case "RequestSend": return requestSend(c);
            case "ReviewList": return reviewList(c);
            case "ServiceList": return serviceList(c);
            case "GetService": return getService(c);
            case "CreateService": return saveService(c, false);
            case "EditService": return saveService(c, true);
            case "RequestList": return requestList(c);
            case "RequestResponse": return requestResponse(c);
            case "RequestReview": return requestReview(c);
            case "PostReview": return postReview(c);
            case "MessengerSendMessage": return sendMessage(c);
            case "MessengerGetUpdates": return getUpdates(c);
            case "GetUserProfileImageURL": return profileImages(c);
            case "ActivateChatroom": return activateChatroom(c);
            default: return alert(c, "Unknown command: " + c.cmd, "未知的指令：" + c.cmd);
        }
    }

    // --- users and devices

    private Object signUp(Call c) {
        String email = c.get("email").trim();
        if (email.isEmpty() || c.get("password").isEmpty()) {
            return alert(c, "Please enter your email and password.", "請輸入電子郵件與密碼。");
        }
        if (userByEmail(email) != null) {
            return alert(c, "This email is already registered.", "此電子郵件已被註冊。");
        }
        User u = newUser(email);
        u.password = c.get("password").toLowerCase();
        u.phone = c.get("phone").trim();
        u.firstName = c.get("firstName").trim();
        u.lastName = c.get("lastName").trim();
        if (c.files.containsKey("Photo")) u.image = storeImage(c.files.get("Photo"));
        bind(c, u);
        return obj("result", 1, "userid", u.id, "imageURL", imageUrl(c, u));
    }

    private Object login(Call c) {
        User u = userByEmail(c.get("email").trim());
        if (u == null || u.password == null || !u.password.equalsIgnoreCase(c.get("password"))) {
            return List.of(alert(c, "Wrong email or password.", "電子郵件或密碼錯誤。"));
        }
        bind(c, u);
        return List.of(obj("result", 1, "userid", u.id, "firstName", u.firstName, "lastName", u.lastName,
                "userProfileImageURL", imageUrl(c, u)));
    }

    private Object facebookLogin(Call c) {
        String token = c.get("access_token");
        String email = c.get("email").trim();
        if (token.isEmpty()) {
            return List.of(obj("result", 0, "message", c.t("Facebook login failed.", "Facebook 登入失敗。")));
        }
        User u = users.values().stream().filter(x -> token.equals(x.fbToken)).findFirst().orElse(null);
        if (u == null && !email.isEmpty()) u = userByEmail(email);
        if (u == null) u = newUser(email);
        u.fbToken = token;
        bind(c, u);
        return List.of(obj("result", 1, "userid", u.id, "imageURL1", imageUrl(c, u)));
    }

    private Object logout(Call c) {
        device(c).user = null;
        return List.of(obj("result", 1));
    }

    private Object registerDevice(Call c) {
        Device d = device(c);
        d.info.putAll(c.params);
        if (c.params.containsKey("gcmID")) d.gcmID = c.get("gcmID");
        User u = c.user;
        List<Object> categories = new ArrayList<>();
        for (int i = 0; i < CATEGORIES_EN.length; i++) {
            categories.add(obj("id", String.valueOf(i + 1), "name", c.zh() ? CATEGORIES_ZH[i] : CATEGORIES_EN[i]));
        }
        return obj("result", 1, "pending_received_requests", u == null ? 0 : pendingReceived(u),
                "total_credits", String.valueOf(u == null ? 0 : u.credits), "categories", categories);
    }

    private Object registerToken(Call c) {
        device(c).gcmID = c.get("gcmID");
        return obj("result", 1);
    }

    private Object userProfile(Call c) {
        User u = c.user;
        if (u == null) return noUser(c);
        return obj("result", 1, "imageURL1", imageUrl(c, u), "firstName", u.firstName, "lastName", u.lastName,
                "email", u.email, "gender", u.gender.isEmpty() ? null : u.gender, "phone", u.phone,
                "age", u.age > 0 ? u.age : null);
    }

    private Object editUserProfile(Call c) {
        User u = c.user;
        if (u == null) return noUser(c);
        String email = c.params.containsKey("email") ? c.get("email").trim() : u.email;
        User other = userByEmail(email);
        if (other != null && other != u) {
            return alert(c, "This email is already registered.", "此電子郵件已被註冊。");
        }
        int age = u.age;
        if (c.params.containsKey("age")) {
            String text = c.get("age").trim();
            age = text.isEmpty() ? 0 : toInt(text);
            if (age < 0) return alert(c, "Please enter a valid age.", "請輸入正確的年齡。");
        }
        u.email = email;
        u.age = age;
        if (c.params.containsKey("firstName")) u.firstName = c.get("firstName").trim();
        if (c.params.containsKey("lastName")) u.lastName = c.get("lastName").trim();
        if (c.params.containsKey("phone")) u.phone = c.get("phone").trim();
        if (c.get("gender").equals("m") || c.get("gender").equals("f")) u.gender = c.get("gender");
        return obj("result", 1);
    }

    private Object uploadUserImage(Call c) {
        User u = c.user;
        if (u == null) return noUser(c);
        byte[] photo = c.files.get("Photo");
        if (photo == null || photo.length == 0) return alert(c, "No photo was received.", "沒有收到照片。");
        u.image = storeImage(photo);
        return obj("result", 1, "imageURL", imageUrl(c, u));
    }

    private Object confirmPurchase(Call c) {
        User u = c.user;
        if (u == null) return noUser(c);
        String data = c.get("responseData");
        String product = jsonField(data, "productId");
        String token = jsonField(data, "purchaseToken");
        String state = jsonField(data, "purchaseState");
        String payload = jsonField(data, "developerPayload");
        int credits = "popupcredits.2".equals(product) ? 2 : "popupcredits.5".equals(product) ? 5 : 0;
        Integer owner = token == null ? null : purchases.get(token);
        if (credits == 0 || token == null || token.isEmpty() || (state != null && !state.equals("0"))
                || (payload != null && !payload.isEmpty() && !payload.equals(String.valueOf(u.id)))
                || (owner != null && owner != u.id)) {
            return alert(c, "This purchase could not be confirmed.", "無法確認這筆購買。");
        }
        if (owner == null) { // each purchaseToken counts once
            purchases.put(token, u.id);
            u.credits += credits;
        }
        return obj("result", 1, "total_credits", String.valueOf(u.credits));
    }

    private Object inviteFriends(Call c) {
        User u = c.user;
        if (u == null) return noUser(c);
        for (String id : c.get("friendsFacebookID").split(",")) {
            if (!id.trim().isEmpty()) u.invited.add(id.trim());
        }
        return obj("result", 1);
    }

    private Object profileImages(Call c) {
        List<Object> out = new ArrayList<>();
        for (String id : c.get("users").split(",")) {
            User u = users.get(toInt(id.trim()));
            if (u != null) {
                String image = imageUrl(c, u);
                out.add(obj("user_id", String.valueOf(u.id), "user_name", name(u), "user_image_url", image == null ? "" : image));
            }
        }
        return out;
    }

    // --- pops and reviews

    private Object search(Call c) {
        double lat = toDouble(c.get("lat")), lng = toDouble(c.get("lng"));
        double radius = Math.toRadians(360 / Math.pow(2, toDouble(c.get("zoom")))); // the area the zoom shows
        String category = c.params.get("categoryID");
        String name = c.get("serviceName").trim().toLowerCase();
        List<Object> out = new ArrayList<>();
        pops.values().stream()
                .filter(p -> category != null ? category.equals(p.categoryID) : p.serviceName.toLowerCase().contains(name))
                .filter(p -> distance(lat, lng, p.lat, p.lng) <= radius)
                .sorted(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)))
                .forEach(p -> {
                    User owner = users.get(p.owner);
                    out.add(obj("id", p.id, "lat", p.lat, "lng", p.lng, "imageURL1", imageUrl(c, owner),
                            "name", name(owner), "serviceName", p.serviceName, "userLevel", level(c, owner),
                            "description", p.description, "price", p.price, "qualifications", p.qualifications,
                            "rate", rate(p), "ytvideoID", p.ytvideoID));
                });
        return out;
    }

    private Object reviewList(Call c) {
        int pop = toInt(c.get("serviceID"));
        List<Object> out = new ArrayList<>();
        for (int i = reviews.size() - 1; i >= 0; i--) {
            Review r = reviews.get(i);
            if (r.pop != pop) continue;
            User u = users.get(r.user);
            out.add(obj("id", r.id, "userID", r.user, "userName", name(u), "userImageURL", imageUrl(c, u),
                    "comment", r.comment, "rate", r.rate));
        }
        return out; // no reviews: exactly []
    }

    private Object serviceList(Call c) {
        if (c.user == null) return List.of(noUser(c));
        List<Object> out = new ArrayList<>();
        for (Pop p : pops.values()) {
            if (p.owner == c.user.id) {
                out.add(obj("id", p.id, "serviceName", p.serviceName, "totalReviews", reviewsOf(p).size()));
            }
        }
        return out;
    }

    private Object getService(Call c) {
        if (c.user == null) return noUser(c);
        Pop p = pops.get(toInt(c.get("serviceID")));
        if (p == null || p.owner != c.user.id) return alert(c, "This pop was not found.", "找不到這個服務。");
        return obj("result", 1, "id", p.id, "serviceName", p.serviceName, "categoryID", p.categoryID,
                "description", p.description, "qualifications", p.qualifications, "price", p.price,
                "lat", p.lat, "lng", p.lng, "ytvideoID", p.ytvideoID);
    }

    /**
     * CreateService and EditService: the same fields; EditService names its pop in serviceID. An uploaded "Video" part
     * is kept under a new video id; without one, ytvideoID keeps, sets or (as NULL) clears the pop's video.
     */
    private Object saveService(Call c, boolean edit) {
        if (c.user == null) return noUser(c);
        Pop p = edit ? pops.get(toInt(c.get("serviceID"))) : new Pop();
        if (p == null || (edit && p.owner != c.user.id)) return alert(c, "This pop was not found.", "找不到這個服務。");
        String name = c.get("serviceName").trim();
        int category = toInt(c.get("categoryID"));
        if (name.isEmpty()) return alert(c, "Please enter the name of your service.", "請輸入服務名稱。");
        if (category < 1 || category > CATEGORIES_EN.length) return alert(c, "Please choose a category.", "請選擇類別。");
        String video = c.get("ytvideoID").trim();
        if (c.files.containsKey("Video")) videos.put(video = "video" + (++lastVideo), c.files.get("Video"));
        p.serviceName = name;
        p.categoryID = String.valueOf(category);
        p.description = c.get("description");
        p.price = c.get("price");
        p.qualifications = c.get("qualifications");
        p.lat = toDouble(c.get("lat"));
        p.lng = toDouble(c.get("lng"));
        p.ytvideoID = video.isEmpty() || video.equalsIgnoreCase("NULL") ? null : video;
        if (!edit) {
            p.id = ++lastPop;
            p.owner = c.user.id;
            pops.put(p.id, p);
        }
        return obj("result", 1, "id", p.id);
    }

    // --- requests

    private Object requestSend(Call c) {
        if (c.user == null) return noUser(c);
        Pop p = pops.get(toInt(c.get("serviceID")));
        if (p == null) return alert(c, "This pop was not found.", "找不到這個服務。");
        if (p.owner == c.user.id) return alert(c, "You cannot book your own pop.", "您不能預約自己的服務。");
        Request r = new Request();
        r.id = ++lastRequest;
        r.pop = p.id;
        r.customer = c.user.id;
        requests.put(r.id, r);
        return obj("result", 1, "requestID", r.id);
    }

    private Object requestList(Call c) {
        User u = c.user;
        if (u == null) return List.of(noUser(c));
        boolean sent = c.get("type").equals("sent");
        int pendingSent = 0;
        List<Object> rows = new ArrayList<>();
        List<Request> all = new ArrayList<>(requests.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Request r = all.get(i);
            Pop p = pops.get(r.pop);
            if (r.customer == u.id && r.status.equals("pending")) pendingSent++;
            if (sent ? r.customer != u.id : p.owner != u.id) continue;
            User other = users.get(sent ? p.owner : r.customer);
            String image = imageUrl(c, other);
            rows.add(obj("id", r.id, "userID", other.id, "userName", name(other), "serviceName", p.serviceName,
                    "status", r.status, "userImageURL", image, "imageURL", image));
        }
        rows.add(0, obj("type", sent ? "sent" : "received", "pending_received", pendingReceived(u), "pending_sent", pendingSent));
        return rows;
    }

    private Object requestResponse(Call c) {
        if (c.user == null) return noUser(c);
        Request r = requests.get(toInt(c.get("requestID")));
        if (r == null || pops.get(r.pop).owner != c.user.id) return alert(c, "This request was not found.", "找不到這個請求。");
        if (!c.get("response").equals("accept")) return alert(c, "Unknown response.", "未知的回覆。");
        if (!r.status.equals("pending")) return alert(c, "This request has already been answered.", "這個請求已經回覆過了。");
        r.status = "accepted";
        chat(c.user.id, r.customer); // the provider opens the chat; it starts locked for the customer
        return obj("result", 1);
    }

    private Object requestReview(Call c) {
        if (c.user == null) return noUser(c);
        Request r = requests.get(toInt(c.get("requestID")));
        if (r == null || pops.get(r.pop).owner != c.user.id) return alert(c, "This request was not found.", "找不到這個請求。");
        if (!r.status.equals("accepted")) return alert(c, "A review can be asked only for an accepted request.", "只有已接受的請求才能邀請評價。");
        r.status = "pending_review";
        return obj("result", 1);
    }

    private Object postReview(Call c) {
        if (c.user == null) return noUser(c);
        Request r = requests.get(toInt(c.get("requestID")));
        if (r == null || r.customer != c.user.id) return alert(c, "This request was not found.", "找不到這個請求。");
        if (!r.status.equals("pending_review")) return alert(c, "This request cannot be reviewed now.", "目前無法評價這個請求。");
        int rate = toInt(c.get("rate").trim());
        if (rate < 1 || rate > 5) return alert(c, "Please give 1 to 5 stars.", "請給 1 到 5 顆星。");
        Review review = new Review();
        review.id = ++lastReview;
        review.pop = r.pop;
        review.user = c.user.id;
        review.rate = rate;
        review.comment = c.get("comment");
        reviews.add(review);
        r.status = "wrote_review";
        return obj("result", 1);
    }

    // --- messages

    private Object sendMessage(Call c) {
        User u = c.user;
        if (u == null) return List.of(noUser(c));
        User to = users.get(toInt(c.get("receiverID")));
        if (to == null || to == u) return List.of(alert(c, "This user was not found.", "找不到這位使用者。"));
        if (c.get("text").isEmpty()) return List.of(alert(c, "The message is empty.", "訊息是空的。"));
        Chat chat = chat(u.id, to.id);
        Message m = new Message();
        m.id = ++lastMessage;
        m.from = u.id;
        m.to = to.id;
        m.text = c.get("text");
        m.sendtime = LocalDateTime.now().format(TIME);
        m.heldBack = chat.lockedFor(to.id);
        messages.add(m);
        List<Object> out = updates(c, u, toInt(c.get("lastMessageID")), m);
        out.add(obj("result", 1, "message_id", m.id, "sendtime", m.sendtime));
        return out;
    }

    private Object getUpdates(Call c) {
        if (c.user == null) return List.of(noUser(c));
        return updates(c, c.user, toInt(c.get("lastMessageID")), null);
    }

    /** The user's messages after lastMessageID (except skip), oldest first; own ones carry no senderID. */
    private List<Object> updates(Call c, User u, int after, Message skip) {
        List<Object> out = new ArrayList<>();
        for (Message m : messages) {
            if (m.group != null) {
                if (m.id > after && m != skip && m.group.users.contains(u.id)) out.add(groupEntry(m, u));
                continue;
            }
            if (m.id <= after || m == skip || (m.from != u.id && m.to != u.id)) continue;
            if (m.from == u.id) {
                out.add(obj("id", m.id, "receiverID", m.to, "sendtime", m.sendtime, "text", m.text));
                continue;
            }
            User sender = users.get(m.from);
            out.add(obj("id", m.id, "senderID", m.from, "receiverID", m.to, "sender_name", name(sender),
                    "sendtime", m.sendtime, "text", m.heldBack ? c.t("[Locked message]", "[已鎖定的訊息]") : m.text,
                    "unlock_message", m.heldBack ? json(obj(
                            "alertBoxTitle", c.t("Locked chat", "聊天室已鎖定"),
                            "alertBoxMessage", c.t("Unlock your chat with " + name(sender) + " for 1 credit to read the messages. You have "
                                    + u.credits + " credits.", "使用 1 點解鎖與 " + name(sender) + " 的聊天室即可閱讀訊息。您目前有 " + u.credits + " 點。"),
                            "alertBoxButtonLabel1", c.t("Cancel", "取消"),
                            "alertBoxButtonLabel2", c.t("Unlock", "解鎖"),
                            "alertBoxButtonNextPageURL2", "pop://activatechatroom")) : null));
        }
        return out;
    }

    private Object activateChatroom(Call c) {
        User u = c.user;
        if (u == null) return noUser(c);
        int partner = toInt(c.get("senderID"));
        Chat chat = chats.get(chatKey(u.id, partner));
        if (chat == null || !chat.lockedFor(u.id)) {
            return obj("result", 1, "messages", List.of(), "total_credits", String.valueOf(u.credits));
        }
        if (u.credits < 1) {
            Map<String, Object> reply = alert(c, "You have no credits left. Buy credits to unlock this chat.",
                    "您的點數不足，請購買點數以解鎖聊天室。");
            reply.put("alertBoxButtonLabel1", c.t("Cancel", "取消"));
            reply.put("alertBoxButtonLabel2", c.t("Store", "商店"));
            reply.put("alertBoxButtonNextPageURL2", "popup://store");
            reply.put("messages", List.of());
            reply.put("total_credits", String.valueOf(u.credits));
            return reply;
        }
        u.credits--;
        chat.unlocked = true;
        List<Object> released = new ArrayList<>();
        for (Message m : messages) {
            if (m.heldBack && m.to == u.id && m.from == partner) {
                m.heldBack = false;
                released.add(obj("id", m.id, "text", m.text));
            }
        }
        return obj("result", 1, "messages", released, "total_credits", String.valueOf(u.credits));
    }

    /** Posts a message (text, or a status: a join, leave or rename) to a group chat, as a member's other client does. */
    public synchronized void groupMessage(int id, String name, int admin, List<Integer> users, int from, String text, String status) {
        Message m = new Message();
        m.id = ++lastMessage;
        m.from = from;
        m.group = new Group();
        m.group.id = id;
        m.group.name = name;
        m.group.admin = admin;
        m.group.users = users;
        m.text = text;
        m.status = status;
        m.sendtime = LocalDateTime.now().format(TIME);
        messages.add(m);
    }

    private Map<String, Object> groupEntry(Message m, User u) {
        StringBuilder users = new StringBuilder();
        for (int id : m.group.users) users.append(users.length() == 0 ? "" : ",").append(id);
        return obj("id", m.id, "chatgroupID", m.group.id, "group_name", m.group.name, "group_admin_user_id", m.group.admin,
                "group_users", users.toString(), "senderID", m.from == u.id ? null : m.from,
                "sender_name", name(this.users.get(m.from)),
                "sendtime", m.sendtime, "text", m.text, "status", m.status);
    }

    // ---------------------------------------------------------------- model helpers

    private User newUser(String email) {
        User u = new User();
        u.id = ++lastUser;
        u.email = email;
        users.put(u.id, u);
        return u;
    }

    private User userByEmail(String email) {
        if (email.isEmpty()) return null;
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private Device device(Call c) {
        return devices.computeIfAbsent(c.get("UUID"), k -> new Device());
    }

    private void bind(Call c, User u) {
        device(c).user = u.id;
        c.user = u;
    }

    private int storeImage(byte[] bytes) {
        images.put(++lastImage, bytes);
        return lastImage;
    }

    private static String imageUrl(Call c, User u) {
        return u == null || u.image == null ? null : c.base + "/images/" + u.image + ".jpg";
    }

    private static String name(User u) {
        if (u == null) return "";
        String name = (u.firstName + " " + u.lastName).trim();
        if (!name.isEmpty()) return name;
        return u.email.isEmpty() ? "User " + u.id : u.email.replaceAll("@.*", "");
    }

    private int pendingReceived(User u) {
        return (int) requests.values().stream()
                .filter(r -> r.status.equals("pending") && pops.get(r.pop).owner == u.id).count();
    }

    private List<Review> reviewsOf(Pop p) {
        return reviews.stream().filter(r -> r.pop == p.id).toList();
    }

    /** The pop's rounded average rate, or null (key left out) when it has no reviews. */
    private Integer rate(Pop p) {
        List<Review> list = reviewsOf(p);
        return list.isEmpty() ? null : (int) Math.round(list.stream().mapToInt(r -> r.rate).average().orElse(0));
    }

    /** The provider's level: one level per five reviews received on all their pops. */
    private String level(Call c, User owner) {
        long count = reviews.stream().filter(r -> pops.get(r.pop).owner == owner.id).count();
        return count == 0 ? c.t("New", "新進") : c.t("Level ", "等級 ") + (1 + count / 5);
    }

    private Chat chat(int opener, int other) {
        return chats.computeIfAbsent(chatKey(opener, other), k -> {
            Chat chat = new Chat();
            chat.opener = opener;
            return chat;
        });
    }

    private static String chatKey(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- replies and JSON

    private static Map<String, Object> alert(Call c, String en, String zh) {
        return obj("result", 0, "alertBoxTitle", c.t("Alert", "提醒"), "alertBoxMessage", c.t(en, zh),
                "alertBoxButtonLabel1", c.t("OK", "確定"));
    }

    private static Map<String, Object> noUser(Call c) {
        return alert(c, "Please sign in first.", "請先登入。");
    }

    /** An object from key, value pairs; a null value leaves its key out. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getValue() == null) continue;
                out.append(sep);
                writeJson(out, String.valueOf(e.getKey()));
                out.append(':');
                writeJson(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            String sep = "";
            for (Object item : list) {
                out.append(sep);
                writeJson(out, item);
                sep = ",";
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append('"');
            for (char ch : String.valueOf(value).toCharArray()) {
                switch (ch) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                        else out.append(ch);
                }
            }
            out.append('"');
        }
    }

    /** One top-level field of a flat JSON object (the Play purchase data), as text; null if absent. */
    private static String jsonField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-+.\\w]+))")
                .matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }
}
