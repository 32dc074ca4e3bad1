package com.evtelio.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend, the server constants/ApiUrls names (it can't be had here), and
 * for Google's geocoding web service that util/geocode/GeocodingHelper calls. It listens on
 * 127.0.0.1 only and keeps users, cookie sessions, bikes, rides and uploaded pictures in memory.
 * Every API path is "/app/" + path, matched exactly (files fold repeated slashes). Replies are one flat
 * JSON object {"code":1,"msg":"...", <the data's own fields>}: code 1 is success, code 0 a refusal
 * with an English message.
 */
public class StubServer {

    private static final String COOKIE = "session_id";
    private static final String DEFAULT_AVATAR = "/img/admin/avatar.png";
    private static final int APP_CODE = 4;
    /** The API routes that need a logged-in user. */
    private static final Set<String> USER_ROUTES = new HashSet<>(Arrays.asList("GET users/show",
            "POST users/update_info", "POST bikes", "GET bikes/show", "GET bikes/location", "GET rides/histories",
            "GET rides/show_history", "POST rides/update_history", "DELETE rides/delete_history", "POST rides"));

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private HttpServer server;

    private final Map<String, User> users = new HashMap<>();        // by lower-case email
    private final Map<String, String> sessions = new HashMap<>();   // session id -> lower-case email
    private final Map<String, Bike> bikes = new HashMap<>();        // by bike id
    private final List<Ride> rides = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();  // by path
    private List<Place> places;
    private int nextRideId = 1;
    private int nextFileId = 1;

    private String appVersion;
    private String appUpdateInfo;
    private boolean appForce;
    private String firmwareVersion;
    private volatile boolean answering = true;

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer();
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a ride of the user's, as POST rides would, with the picture bytes given; returns its id. */
    public synchronized int addRide(String email, String bikeId, String date, String distance, long seconds,
                                    String text, String locations, byte[] picture) {
        Part part = new Part();
        part.data = picture;
        Ride ride = new Ride();
        ride.id = nextRideId++;
        ride.owner = email.toLowerCase(Locale.ROOT);
        ride.bikeId = bikeId;
        ride.rideDate = date;
        ride.rideDistance = distance;
        ride.rideTime = seconds;
        ride.rideText = text;
        ride.rideLocations = locations;
        ride.ridePic = storeUpload("rides", part);
        rides.add(ride);
        return ride.id;
    }

    /** While false, every request's connection is closed without a reply, as a server that is down. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }

    // ---- seeding ----

    public synchronized void addUser(String email, String password, String nickname) {
        createUser(email, password, nickname);
    }

    /**
     * A bike that POST bikes may bind.
     */
    public synchronized void addBike(String bikeId, String model, String bluetoothNumber) {
        Bike bike = new Bike();
        bike.model = model;
        bike.bluetoothNumber = bluetoothNumber;
        bikes.put(bikeId, bike);
    }

    /** A bike already bound to the user's account, as after POST bikes. */
    public synchronized void addBike(String bikeId, String model, String bluetoothNumber, String ownerEmail) {
        addBike(bikeId, model, bluetoothNumber);
        bikes.get(bikeId).owner = ownerEmail.toLowerCase(Locale.ROOT);
    }

    /**
     * The app release software/update offers; version is dotted, e.g. "1.2.0".
     */
    public synchronized void setLatestApp(String version, String updateInfo, boolean force) {
        appVersion = version;
        appUpdateInfo = updateInfo;
        appForce = force;
        files.put("/downloads/kupper-" + version + ".apk", new StoredFile(
                ("Stand-in package of version " + version).getBytes(StandardCharsets.UTF_8),
                "application/vnd.android.package-archive"));
    }

    /**
     * The firmware bikes/latest_firmware offers: version in tenths ("25" is 2.5); its file holds
     * "<f>" followed by the frames, all separated by single spaces.
     */
    public synchronized void setLatestFirmware(int versionTenths, String... frames) {
        firmwareVersion = String.valueOf(versionTenths);
        StringBuilder text = new StringBuilder("<f>");
        for (String frame : frames) {
            text.append(' ').append(frame);
        }
        files.put("/firmware/kupper-" + versionTenths + ".txt",
                new StoredFile(text.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8"));
    }

    /** Publishes the firmware version with a file holding the text just as given. */
    public synchronized void setLatestFirmwareFile(int versionTenths, String text) {
        firmwareVersion = String.valueOf(versionTenths);
        files.put("/firmware/kupper-" + versionTenths + ".txt",
                new StoredFile(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8"));
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        if (!answering) {
            exchange.close();
            return;
        }
        try {
            Request req = new Request(exchange);
            Reply reply;
            synchronized (this) {
                reply = route(req);
            }
            reply.setCookie = req.setCookie;
            send(exchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, Reply.json(500, fail("The server could not handle this request.")));
        }
    }

    private Reply route(Request req) {
        String path = req.path;
        if (path.startsWith("/app/")) {
            String route = req.method + " " + path.substring("/app/".length());
            Map<String, Object> body = api(req, route);
            if (body != null && "GET bikes/location".equals(route)) {
                // Its null coordinates are written out, which gson leaves out of the other replies.
                return new Reply(200, "application/json; charset=utf-8",
                        new GsonBuilder().serializeNulls().create().toJson(body).getBytes(StandardCharsets.UTF_8), null);
            }
            return body == null ? Reply.json(404, fail("Not found.")) : Reply.json(200, body);
        }
        if ("/maps/api/geocode/json".equals(path)) {
            // Only the address parameter is read. Google's geocoding service refuses a request
            // without a valid key parameter with status REQUEST_DENIED, and it answers a latlng
            // request by reverse geocoding. This stub ignores both key and latlng, so a request
            // that carries only latlng gets INVALID_REQUEST here.
            return Reply.json(200, geocode(req.param("address")));
        }
        StoredFile file = files.get(path.replaceAll("/{2,}", "/"));   // as a web server serves static files
        if (file != null && "GET".equals(req.method)) {
            return new Reply(200, file.type, file.bytes, null);
        }
        return Reply.json(404, fail("Not found."));
    }

    private Map<String, Object> api(Request req, String route) {
        switch (route) {
            case "POST sessions":
                return login(req);
            case "POST registrations":
                return register(req);
            case "POST sessions/reset_password":
                return resetPassword(req);
            case "GET registration_agreements":
                return ok("OK", map("content", AGREEMENT));
            case "GET software/update":
                return softwareUpdate(req);
            case "GET bikes/latest_firmware":
                return latestFirmware(req);
            case "GET bike_models":
                return bikeModels(req);
            case "GET bike_models/show":
                return bikeModelShow(req);
            default:
                break;
        }
        if (!USER_ROUTES.contains(route)) {
            return null;
        }
        User user = currentUser(req);
        if (user == null) {
            return fail("Please log in first.");
        }
        switch (route) {
            case "GET users/show":
                return ok("OK", user.toJson());
            case "POST users/update_info":
                return updateUser(req, user);
            case "POST bikes":
                return bindBike(req, user);
            case "GET bikes/show":
                return bikeShow(req, user);
            case "GET bikes/location":
                return bikeLocation(req, user);
            case "GET rides/histories":
                return histories(req, user);
            case "GET rides/show_history":
                return showHistory(req, user);
            case "POST rides/update_history":
                return updateHistory(req, user);
            case "DELETE rides/delete_history":
                return deleteHistory(req, user);
            default:
                return addRide(req, user);
        }
    }

    // ---- accounts ----

    private Map<String, Object> login(Request req) {
        String email = req.param("email");
        User user = email == null ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
        if (user == null || !user.password.equals(req.param("password"))) {
            return fail("Incorrect email or password.");
        }
        String id = newSessionId();
        sessions.put(id, user.email.toLowerCase(Locale.ROOT));
        req.setCookie = COOKIE + "=" + id + "; Path=/; HttpOnly";
        return ok("Logged in.", null);
    }

    private Map<String, Object> register(Request req) {
        String email = trim(req.param("email"));
        String password = req.param("password");
        String nickname = trim(req.param("nickname"));
        if (isEmpty(email) || isEmpty(password) || isEmpty(nickname)) {
            return fail("Email, password and nickname are required.");
        }
        if (users.containsKey(email.toLowerCase(Locale.ROOT))) {
            return fail("This email is already registered.");
        }
        createUser(email, password, nickname);
        return ok("Registration successful. Please log in.", null);
    }

    private Map<String, Object> resetPassword(Request req) {
        String email = trim(req.param("email"));
        if (isEmpty(email) || !users.containsKey(email.toLowerCase(Locale.ROOT))) {
            return fail("No account is registered with this email.");
        }
        return ok("A link to reset your password has been sent to " + email + ".", null);
    }

    private Map<String, Object> updateUser(Request req, User user) {
        if (req.has("mobile")) {
            user.mobile = req.param("mobile");
        }
        if (req.has("username")) {
            user.nickname = req.param("username");
        }
        if (req.has("gender")) {
            user.gender = req.param("gender");
        }
        if (req.has("signature")) {
            user.signature = req.param("signature");
        }
        Part image = req.files.get("profile_image");
        if (image != null) {
            user.profileImageUrl = storeUpload("avatars", image);
        }
        return ok("Your profile has been updated.", user.toJson());
    }

    private User createUser(String email, String password, String nickname) {
        User user = new User();
        user.email = email.trim();
        user.password = password;
        user.nickname = nickname;
        user.gender = "1";
        user.profileImageUrl = DEFAULT_AVATAR;
        users.put(user.email.toLowerCase(Locale.ROOT), user);
        return user;
    }

    private User currentUser(Request req) {
        String email = req.sessionId == null ? null : sessions.get(req.sessionId);
        return email == null ? null : users.get(email);
    }

    private String newSessionId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---- bikes ----

    private Map<String, Object> bindBike(Request req, User user) {
        Bike bike = bikes.get(trim(req.param("bike_id")));
        if (!"1".equals(req.param("type"))) {
            return fail("This request type is not supported.");
        }
        if (bike == null) {
            return fail("This bike is not known. Please scan the code on your bike.");
        }
        if (bike.owner != null && !bike.owner.equals(user.email.toLowerCase(Locale.ROOT))) {
            return fail("This bike is already bound to another account.");
        }
        bike.owner = user.email.toLowerCase(Locale.ROOT);
        return ok("The bike is bound to your account.", map("model", bike.model, "bluetooth_number", bike.bluetoothNumber));
    }

    private Map<String, Object> bikeShow(Request req, User user) {
        String bikeId = trim(req.param("bike_id"));
        if (!isOwnBike(bikeId, user)) {
            return fail("This bike is not bound to your account.");
        }
        double mileage = 0;
        long time = 0;
        for (Ride ride : ridesOf(user)) {
            if (bikeId.equals(ride.bikeId)) {
                mileage += parseDouble(ride.rideDistance);
                time += ride.rideTime;
            }
        }
        return ok("OK", map("bike_id", bikeId, "total_mileage", Math.round(mileage * 100) / 100.0, "total_time", time));
    }

    private Map<String, Object> bikeLocation(Request req, User user) {
        String bikeId = trim(req.param("bike_id"));
        if (!isOwnBike(bikeId, user)) {
            return fail("This bike is not bound to your account.");
        }
        double[] point = null;
        for (Ride ride : ridesOf(user)) {
            double[] last = lastPoint(ride.rideLocations);
            if (bikeId.equals(ride.bikeId) && last != null) {
                point = last;
            }
        }
        if (point == null) {
            // Known bike, unknown position: the coordinates are null.
            return ok("No location is known for this bike yet.", map("lat", null, "long", null));
        }
        return ok("OK", map("lat", point[1], "long", point[0]));
    }

    private boolean isOwnBike(String bikeId, User user) {
        Bike bike = bikeId == null ? null : bikes.get(bikeId);
        return bike != null && user.email.toLowerCase(Locale.ROOT).equals(bike.owner);
    }

    /**
     * The last "lng,lat" point of a "lng,lat;lng,lat;" track as {lng, lat}, or null.
     */
    private static double[] lastPoint(String track) {
        if (track == null) {
            return null;
        }
        String[] points = track.split(";");
        for (int i = points.length - 1; i >= 0; i--) {
            String[] pair = points[i].trim().split(",");
            if (pair.length == 2) {
                try {
                    return new double[]{Double.parseDouble(pair[0].trim()), Double.parseDouble(pair[1].trim())};
                } catch (NumberFormatException e) {
                    // not a point: look further back
                }
            }
        }
        return null;
    }

    private Map<String, Object> latestFirmware(Request req) {
        if (!bikes.containsKey(trim(req.param("bike_id")))) {
            return fail("This bike is not known.");
        }
        if (firmwareVersion == null) {
            return fail("No firmware has been published for this bike.");
        }
        return ok("OK", map("latest_firmware_version", firmwareVersion,
                "url", baseUrl() + "/firmware/kupper-" + firmwareVersion + ".txt"));
    }

    private Map<String, Object> softwareUpdate(Request req) {
        if (!String.valueOf(APP_CODE).equals(req.param("app"))) {
            return fail("This app is not known.");
        }
        if (appVersion == null) {
            return fail("No update is available.");
        }
        return ok("OK", map("version", appVersion,
                "download_url", baseUrl() + "/downloads/kupper-" + appVersion + ".apk",
                "update_info", appUpdateInfo, "force_update", appForce));
    }

    private Map<String, Object> bikeModels(Request req) {
        Bike bike = bikes.get(trim(req.param("bike_id")));
        if (bike == null) {
            return fail("This bike is not known.");
        }
        Integer modelId = MODEL_IDS.get(bike.model);
        if (modelId == null) {
            return fail("No parameters are available for this bike model.");
        }
        List<Map<String, Object>> content = new ArrayList<>();
        for (int i = 0; i < SPECS.length; i++) {
            content.add(map("id", i + 1, "title", SPECS[i][0]));
        }
        return ok("OK", map("id", modelId, "model", bike.model, "content", content));
    }

    private Map<String, Object> bikeModelShow(Request req) {
        Bike bike = bikes.get(trim(req.param("bike_id")));
        if (bike == null) {
            return fail("This bike is not known.");
        }
        int section = (int) parseDouble(req.param("model_id"));
        if (!MODEL_IDS.containsKey(bike.model) || section < 1 || section > SPECS.length) {
            return fail("No parameters are available for this item.");
        }
        String[] spec = SPECS[section - 1];
        List<Map<String, Object>> content = new ArrayList<>();
        for (int i = 1; i + 1 < spec.length; i += 2) {
            content.add(map("id", section * 100 + (i + 1) / 2, "title", spec[i], "description", spec[i + 1]));
        }
        return ok("OK", map("content", content));
    }

    // ---- rides ----

    private Map<String, Object> histories(Request req, User user) {
        List<Ride> own = ridesOf(user);
        if ("timenew".equals(req.param("order"))) {
            Collections.sort(own, new Comparator<Ride>() {
                @Override
                public int compare(Ride a, Ride b) {
                    int byDate = String.valueOf(b.rideDate).compareTo(String.valueOf(a.rideDate));
                    return byDate != 0 ? byDate : b.id - a.id;
                }
            });
        }
        int page = Math.max(1, (int) parseDouble(req.param("page")));
        int perPage = req.has("per_page") ? Math.max(1, (int) parseDouble(req.param("per_page"))) : 20;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < own.size() && i < page * perPage; i++) {
            list.add(own.get(i).toJson());
        }
        return ok("OK", map("histories", list));
    }

    private Map<String, Object> showHistory(Request req, User user) {
        Ride ride = ownRide(req, user);
        return ride == null ? fail("This ride record was not found.") : ok("OK", ride.toJson());
    }

    private Map<String, Object> addRide(Request req, User user) {
        Part picture = req.files.get("ride_pic");
        if (picture == null) {
            return fail("A ride picture is required.");
        }
        Ride ride = new Ride();
        ride.id = nextRideId++;
        ride.owner = user.email.toLowerCase(Locale.ROOT);
        ride.bikeId = trim(req.param("bike_id"));
        ride.rideDate = req.param("ride_datetime");
        ride.rideDistance = req.param("ride_distance");
        ride.rideTime = (long) parseDouble(req.param("ride_time"));
        ride.rideText = req.param("ride_text");
        ride.rideLocations = req.param("ride_locations");
        ride.ridePic = storeUpload("rides", picture);
        rides.add(ride);
        return ok("Your ride has been saved.", null);
    }

    private Map<String, Object> updateHistory(Request req, User user) {
        Ride ride = ownRide(req, user);
        if (ride == null) {
            return fail("This ride record was not found.");
        }
        if (req.has("bike_id")) {
            ride.bikeId = trim(req.param("bike_id"));
        }
        if (req.has("ride_datetime")) {
            ride.rideDate = req.param("ride_datetime");
        }
        if (req.has("ride_distance")) {
            ride.rideDistance = req.param("ride_distance");
        }
        if (req.has("ride_time")) {
            ride.rideTime = (long) parseDouble(req.param("ride_time"));
        }
        if (req.has("ride_text")) {
            ride.rideText = req.param("ride_text");
        }
        if (req.has("ride_locations")) {
            ride.rideLocations = req.param("ride_locations");
        }
        Part picture = req.files.get("ride_pic");
        if (picture != null) {
            files.remove(ride.ridePic);
            ride.ridePic = storeUpload("rides", picture);
        }
        return ok("Your ride has been updated.", null);
    }

    private Map<String, Object> deleteHistory(Request req, User user) {
        Ride ride = ownRide(req, user);
        if (ride == null) {
            return fail("This ride record was not found.");
        }
        rides.remove(ride);
        files.remove(ride.ridePic);
        return ok("The ride record has been deleted.", null);
    }

    private Ride ownRide(Request req, User user) {
        int id = (int) parseDouble(req.param("history_id"));
        for (Ride ride : ridesOf(user)) {
            if (ride.id == id) {
                return ride;
            }
        }
        return null;
    }

    /**
     * The user's rides in the order they were stored.
     */
    private List<Ride> ridesOf(User user) {
        List<Ride> own = new ArrayList<>();
        for (Ride ride : rides) {
            if (ride.owner.equals(user.email.toLowerCase(Locale.ROOT))) {
                own.add(ride);
            }
        }
        return own;
    }

    /**
     * Keeps an uploaded file and returns the path it is served at, e.g. "/uploads/rides/3.jpg".
     */
    private String storeUpload(String folder, Part part) {
        String ext = "jpg";
        if (part.filename != null && part.filename.lastIndexOf('.') >= 0) {
            ext = part.filename.substring(part.filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        String path = "/uploads/" + folder + "/" + (nextFileId++) + "." + ext;
        String type = part.contentType != null ? part.contentType : ("png".equals(ext) ? "image/png" : "image/jpeg");
        files.put(path, new StoredFile(part.data, type));
        return path;
    }

    // ---- geocoding ----

    /**
     * Google's geocoding reply for an address, answered from stub_places.txt: places whose name or
     * address equals the query come first, then those whose name or address holds it (or whose
     * name the query holds).
     */
    private Map<String, Object> geocode(String address) {
        String query = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        List<Object> results = new ArrayList<>();
        if (query.isEmpty()) {
            return map("results", results, "status", "INVALID_REQUEST");
        }
        List<Place> exact = new ArrayList<>();
        List<Place> partial = new ArrayList<>();
        for (Place place : places()) {
            String name = place.name.toLowerCase(Locale.ROOT);
            String addr = place.address.toLowerCase(Locale.ROOT);
            if (name.equals(query) || addr.equals(query)) {
                exact.add(place);
            } else if (name.contains(query) || addr.contains(query) || query.contains(name)) {
                partial.add(place);
            }
        }
        exact.addAll(partial);
        // Each result carries only formatted_address and geometry.location. Google's results also
        // hold address_components, place_id, types, and more geometry fields such as location_type
        // and viewport, so code that reads those fields gets nothing from this stub.
        for (Place place : exact) {
            results.add(map("formatted_address", place.address,
                    "geometry", map("location", map("lat", place.lat, "lng", place.lng))));
        }
        return map("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private List<Place> places() {
        if (places == null) {
            places = new ArrayList<>();
            InputStream in = StubServer.class.getResourceAsStream("/stub_places.txt");
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split("\\|");
                        if (parts.length == 4) {
                            try {
                                places.add(new Place(parts[0].trim(), parts[1].trim(),
                                        Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim())));
                            } catch (NumberFormatException e) {
                                // not a place line
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return places;
    }

    // ---- replies ----

    private static Map<String, Object> ok(String msg, Map<String, Object> data) {
        Map<String, Object> reply = map("code", 1, "msg", msg);
        if (data != null) {
            reply.putAll(data);
        }
        return reply;
    }

    private static Map<String, Object> fail(String msg) {
        return map("code", 0, "msg", msg);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] bytes = reply.bytes != null ? reply.bytes : gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.setCookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", reply.setCookie);
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static double parseDouble(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- request parsing ----

    /**
     * One request: method, path without a trailing slash, the parameters of the
     * query string and of an urlencoded or multipart body, the uploaded files and the session
     * cookie.
     */
    private static class Request {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        String sessionId;
        String setCookie;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            URI uri = exchange.getRequestURI();
            // A target starting with "//" parses as an authority followed by a path: join them back.
            String p = (uri.getRawAuthority() != null && uri.getScheme() == null ? "/" + uri.getRawAuthority() : "")
                    + uri.getRawPath();
            if (p.length() > 1 && p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            path = p;
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                for (Part part : Multipart.parse(body, type)) {
                    if (part.filename != null) {
                        files.put(part.name, part);
                    } else {
                        params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                    }
                }
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String header : cookies) {
                    for (String cookie : header.split(";")) {
                        String[] pair = cookie.trim().split("=", 2);
                        if (pair.length == 2 && COOKIE.equals(pair[0])) {
                            sessionId = pair[1];
                        }
                    }
                }
            }
        }

        String param(String name) {
            return params.get(name);
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(key, value);
            }
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * A multipart/form-data parser: the body is cut at each "--boundary" line; each part's headers
     * end at the first empty line and its data at the CRLF before the next boundary.
     */
    static class Multipart {
        private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"");

        static List<Part> parse(byte[] body, String contentType) {
            List<Part> parts = new ArrayList<>();
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!m.find()) {
                return parts;
            }
            byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                pos += delimiter.length;
                if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                    break;                                   // closing boundary
                }
                pos = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd + 4);
                if (pos < 2 || end < 0) {
                    break;
                }
                Part part = new Part();
                for (String header : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                    int colon = header.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String key = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String value = header.substring(colon + 1).trim();
                    if (key.equals("content-disposition")) {
                        Matcher name = NAME.matcher(value);
                        part.name = name.find() ? name.group(1) : null;
                        Matcher filename = FILENAME.matcher(value);
                        part.filename = filename.find() ? filename.group(1) : null;
                    } else if (key.equals("content-type")) {
                        part.contentType = value;
                    }
                }
                part.data = Arrays.copyOfRange(body, headerEnd + 4, end);
                if (part.name != null) {
                    parts.add(part);
                }
                pos = end + 2;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    // ---- store records ----

    static class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    private static class User {
        String email;
        String password;
        String nickname;
        String mobile;
        String gender;
        String signature;
        String profileImageUrl;

        Map<String, Object> toJson() {
            return map("nickname", nickname, "signature", signature, "mobile", mobile, "gender", gender,
                    "profile_image_url", profileImageUrl);
        }
    }

    private static class Bike {
        String model;
        String bluetoothNumber;
        String owner;
    }

    private static class Ride {
        int id;
        String owner;
        String bikeId;
        String rideDate;
        String rideDistance;
        long rideTime;
        String rideText;
        String rideLocations;
        String ridePic;

        Map<String, Object> toJson() {
            return map("id", id, "ride_pic", ridePic, "ride_date", rideDate, "ride_time", rideTime,
                    "ride_distance", rideDistance, "ride_text", rideText, "ride_locations", rideLocations);
        }
    }

    private static class Place {
        final String name;
        final String address;
        final double lat;
        final double lng;

        Place(String name, String address, double lat, double lng) {
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static class StoredFile {
        final byte[] bytes;
        final String type;

        StoredFile(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, Object> json;
        String setCookie;

        Reply(int status, String type, byte[] bytes, Map<String, Object> json) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
            this.json = json;
        }

        static Reply json(int status, Map<String, Object> json) {
            return new Reply(status, "application/json; charset=utf-8", null, json);
        }
    }

    // ---- fixed content ----

    private static final String AGREEMENT = "<html><body>"
            + "<h2>User Agreement</h2>"
            + "<p>By registering you agree to use this app and your bike safely and lawfully.</p>"
            + "<p>Your email, nickname, profile and ride records are stored to provide the service. "
            + "Ride records hold the route, distance, time and picture you choose to save.</p>"
            + "<p>You may edit or delete your ride records at any time.</p>"
            + "</body></html>";

    /**
     * Model ids of the bike models with published parameters.
     */
    private static final Map<String, Integer> MODEL_IDS = new HashMap<>();

    static {
        MODEL_IDS.put("KP01001", 1);
        MODEL_IDS.put("KP01TEST", 2);
    }

    /**
     * The parameter sections of those models: the section title, then title/description pairs.
     */
    private static final String[][] SPECS = {
            {"Frame", "Material", "Aluminium alloy", "Weight", "16 kg", "Wheel size", "20 inch"},
            {"Motor", "Type", "Rear hub motor", "Rated power", "250 W", "Top assisted speed", "25 km/h"},
            {"Battery", "Type", "Lithium-ion", "Capacity", "36 V 7.8 Ah", "Range", "Up to 50 km",
                    "Charging time", "About 4 hours"},
            {"Control", "Assist levels", "N, 1, 2 and S", "Connection", "Bluetooth Low Energy"},
    };
}
