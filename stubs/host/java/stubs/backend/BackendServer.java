// Stand-in for the app's backend server (host run and tests only): a small HTTP server on
// 127.0.0.1 that does the real work of each endpoint the app calls.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves JSON over HTTP on a loopback port picked at start, so start must run before baseUrl, and
 * stop ends the server and its thread pool. Each request is logged in requests and its body read;
 * then one pending forced failure from failNext is used up, a non-blank Bearer Authorization
 * header is required, and route dispatches on method and path to handlers that record into the
 * public lists and maps, with upserts on hcId and FCM tokens kept without duplicates. Any
 * HttpError becomes its status with {"error": message}, and other exceptions become 500. A chunked
 * upload runs init (the chunk count is the file size divided by chunkSize, rounded up), then PUT
 * parts whose lengths must match exactly, then finish, which joins the chunks into media and opens
 * a job. Each job poll adds 50 to progress, so the second poll reaches 100 and reports done with
 * the plan, or an error when failCompression is set. A multipart post stores the part named "file"
 * directly and opens a job only for a video content type.
 */
public class BackendServer {
    public final List<JSONObject> activities = new CopyOnWriteArrayList<>();
    public final List<JSONObject> sleep = new CopyOnWriteArrayList<>();
    public final Map<String, Integer> routes = new ConcurrentHashMap<>();
    public final List<String> fcmTokens = new CopyOnWriteArrayList<>();
    /** planId -> bytes of every file stored for the plan, in order; mediaNames holds the names in the same order. */
    public final Map<String, List<byte[]>> media = new ConcurrentHashMap<>();
    public final Map<String, List<String>> mediaNames = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int devices;
    public volatile long chunkSize = 1024 * 1024;
    public volatile boolean failCompression;

    private static final Pattern INIT = Pattern.compile("/api/fitness/plans/([^/]+)/media/chunked/init");
    private static final Pattern PLAN_MEDIA = Pattern.compile("/api/fitness/plans/([^/]+)/media");
    private static final Pattern UPLOAD = Pattern.compile("/api/fitness/media/chunked/([^/]+)");
    private static final Pattern PART = Pattern.compile("/api/fitness/media/chunked/([^/]+)/part/([^/]+)");
    private static final Pattern FINISH = Pattern.compile("/api/fitness/media/chunked/([^/]+)/finish");
    private static final Pattern JOB = Pattern.compile("/api/fitness/media/upload-jobs/([^/]+)");

    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger uploadIds = new AtomicInteger(), jobIds = new AtomicInteger();
    private int failStatus, failTimes;
    private HttpServer server;
    private ExecutorService executor;

    private static final class Upload { String planId, fileName; long fileSize, chunkSize; byte[][] chunks; }
    private static final class Job { String planId; int progress; }
    @SuppressWarnings("serial") private static final class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    public BackendServer() {}

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The next {@code times} requests are answered with {@code status} and {"error":"forced"}. */
    public synchronized void failNext(int status, int times) { failStatus = status; failTimes = times; }

    private synchronized int takeFailure() {
        if (failTimes <= 0) return 0;
        failTimes--;
        return failStatus;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            requests.add(method + " " + path);
            byte[] body = ex.getRequestBody().readAllBytes();
            int forced = takeFailure();
            if (forced != 0) throw new HttpError(forced, "forced");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty())
                throw new HttpError(401, "unauthorized");
            out = route(method, path, ex, body).toString();
        } catch (HttpError e) {
            status = e.status;
            out = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 500;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject route(String method, String path, HttpExchange ex, byte[] body) throws Exception {
        Matcher m;
        switch (method + " " + path) {
            case "POST /api/fitness/health/ingest": return ingest(json(body));
            case "POST /api/fitness/health/route": return saveRoute(json(body));
            case "POST /api/fitness/devices/fcm": return fcm(json(body));
            case "POST /api/fitness/devices/config": json(body); return deviceConfig();
            default: break;
        }
        if (method.equals("POST") && (m = INIT.matcher(path)).matches()) return init(m.group(1), json(body));
        if (method.equals("POST") && (m = PLAN_MEDIA.matcher(path)).matches()) return multipart(m.group(1), ex, body);
        if (method.equals("GET") && (m = UPLOAD.matcher(path)).matches()) return uploadJson(m.group(1), upload(m.group(1)), true);
        if (method.equals("PUT") && (m = PART.matcher(path)).matches()) return part(upload(m.group(1)), m.group(2), body);
        if (method.equals("POST") && (m = FINISH.matcher(path)).matches()) return finish(m.group(1));
        if (method.equals("DELETE") && (m = UPLOAD.matcher(path)).matches()) {
            if (uploads.remove(m.group(1)) == null) throw new HttpError(404, "unknown_upload");
            return new JSONObject().put("ok", true);
        }
        if (method.equals("GET") && (m = JOB.matcher(path)).matches()) return poll(m.group(1));
        throw new HttpError(404, "not_found");
    }

    private static JSONObject json(byte[] body) throws HttpError {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try { return new JSONObject(text); } catch (Exception e) { throw new HttpError(400, "invalid_json"); }
    }

    private static JSONArray array(JSONObject in, String key) throws HttpError {
        if (in.isNull(key)) return new JSONArray();
        JSONArray a = in.optJSONArray(key);
        if (a == null) throw new HttpError(400, key + "_not_array");
        return a;
    }

    private JSONObject ingest(JSONObject in) throws Exception {
        JSONArray acts = array(in, "activities"), sl = array(in, "sleep");
        for (JSONArray a : new JSONArray[] {acts, sl})
            for (int i = 0; i < a.length(); i++)
                if (a.optJSONObject(i) == null || a.optJSONObject(i).isNull("hcId")) throw new HttpError(400, "missing_hcId");
        return new JSONObject().put("activities", upsert(activities, acts)).put("sleep", upsert(sleep, sl));
    }

    private static int upsert(List<JSONObject> list, JSONArray items) {
        synchronized (list) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                String id = String.valueOf(o.opt("hcId"));
                int at = -1;
                for (int j = 0; j < list.size() && at < 0; j++) if (id.equals(String.valueOf(list.get(j).opt("hcId")))) at = j;
                if (at >= 0) list.set(at, o); else list.add(o);
            }
        }
        return items.length();
    }

    private JSONObject saveRoute(JSONObject in) throws Exception {
        String hcId = in.isNull("hcId") ? "" : String.valueOf(in.opt("hcId"));
        if (hcId.isEmpty()) throw new HttpError(400, "missing_hcId");
        JSONArray points = array(in, "points");
        for (int i = 0; i < points.length(); i++) {
            JSONArray p = points.optJSONArray(i);
            if (p == null || p.length() < 2 || Double.isNaN(p.optDouble(0)) || Double.isNaN(p.optDouble(1)))
                throw new HttpError(400, "invalid_point");
        }
        routes.put(hcId, points.length());
        return new JSONObject().put("points", points.length());
    }

    private JSONObject fcm(JSONObject in) throws Exception {
        String token = in.optString("token", "");
        if (token.isEmpty()) throw new HttpError(400, "missing_token");
        synchronized (fcmTokens) { if (!fcmTokens.contains(token)) fcmTokens.add(token); }
        return new JSONObject().put("ok", true);
    }

    private JSONObject deviceConfig() throws Exception {
        int n;
        synchronized (this) { n = ++devices; }
        return new JSONObject().put("ok", true).put("devices", n);
    }

    private JSONObject init(String planId, JSONObject in) throws Exception {
        Upload u = new Upload();
        u.planId = planId;
        u.fileName = in.optString("fileName", "");
        u.fileSize = in.optLong("fileSize", 0);
        u.chunkSize = chunkSize;
        if (u.fileName.isEmpty()) throw new HttpError(400, "missing_fileName");
        if (u.fileSize <= 0) throw new HttpError(400, "invalid_fileSize");
        u.chunks = new byte[(int) Math.max(1, (u.fileSize + u.chunkSize - 1) / u.chunkSize)][];
        String id = "up-" + uploadIds.incrementAndGet();
        uploads.put(id, u);
        return uploadJson(id, u, false);
    }

    private Upload upload(String id) throws HttpError {
        Upload u = uploads.get(id);
        if (u == null) throw new HttpError(404, "unknown_upload");
        return u;
    }

    private static JSONObject uploadJson(String id, Upload u, boolean withMissing) throws Exception {
        JSONObject o = new JSONObject().put("uploadId", id).put("chunkSize", u.chunkSize).put("totalChunks", u.chunks.length);
        if (!withMissing) return o;
        JSONArray missing = new JSONArray();
        synchronized (u) { for (int i = 0; i < u.chunks.length; i++) if (u.chunks[i] == null) missing.put(i); }
        return o.put("missing", missing);
    }

    private static JSONObject part(Upload u, String idxText, byte[] body) throws Exception {
        int idx;
        try { idx = Integer.parseInt(idxText); } catch (NumberFormatException e) { throw new HttpError(400, "invalid_index"); }
        if (idx < 0 || idx >= u.chunks.length) throw new HttpError(400, "index_out_of_range");
        long expected = idx < u.chunks.length - 1 ? u.chunkSize : u.fileSize - u.chunkSize * (u.chunks.length - 1);
        if (body.length != expected) throw new HttpError(400, "wrong_chunk_size");
        synchronized (u) { u.chunks[idx] = body; }
        return new JSONObject().put("ok", true);
    }

    private JSONObject finish(String id) throws Exception {
        Upload u = upload(id);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        synchronized (u) {
            for (byte[] c : u.chunks) if (c == null) throw new HttpError(400, "missing_chunks");
            if (uploads.remove(id) == null) throw new HttpError(404, "unknown_upload");
            for (byte[] c : u.chunks) file.write(c);
        }
        addMedia(u.planId, u.fileName, file.toByteArray());
        return new JSONObject().put("jobId", newJob(u.planId));
    }

    private String newJob(String planId) {
        Job j = new Job();
        j.planId = planId;
        String id = "job-" + jobIds.incrementAndGet();
        jobs.put(id, j);
        return id;
    }

    private JSONObject poll(String id) throws Exception {
        Job j = jobs.get(id);
        if (j == null) throw new HttpError(404, "unknown_job");
        synchronized (j) {
            j.progress = Math.min(100, j.progress + 50);
            JSONObject o = new JSONObject().put("progress", j.progress);
            if (j.progress < 100) return o.put("status", "running");
            if (failCompression) return o.put("status", "error").put("error", "compression_failed");
            return o.put("status", "done").put("plan", plan(j.planId));
        }
    }

    private synchronized void addMedia(String planId, String name, byte[] bytes) {
        media.computeIfAbsent(planId, k -> new CopyOnWriteArrayList<>()).add(bytes);
        mediaNames.computeIfAbsent(planId, k -> new CopyOnWriteArrayList<>()).add(name);
    }

    private synchronized JSONObject plan(String planId) throws Exception {
        JSONArray list = new JSONArray();
        List<byte[]> files = media.get(planId);
        List<String> names = mediaNames.get(planId);
        for (int i = 0; files != null && i < files.size(); i++)
            list.put(new JSONObject().put("name", names.get(i)).put("size", files.get(i).length));
        return new JSONObject().put("id", planId).put("media", list);
    }

    /** Parses a multipart/form-data body and stores its part named "file". */
    private JSONObject multipart(String planId, HttpExchange ex, byte[] body) throws Exception {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct == null ? "" : ct);
        if (ct == null || !ct.toLowerCase().startsWith("multipart/form-data") || !bm.find())
            throw new HttpError(400, "invalid_multipart");
        String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1).trim();
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = pos + delim.length(), headerEnd = s.indexOf("\r\n\r\n", start);
            int next = headerEnd < 0 ? -1 : s.indexOf("\r\n" + delim, headerEnd + 4);
            if (next < 0) break;
            String disposition = "", type = "application/octet-stream";
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).trim().split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase(), value = line.substring(colon + 1).trim();
                if (name.equals("content-disposition")) disposition = value;
                if (name.equals("content-type")) type = value;
            }
            Matcher nm = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"").matcher(disposition);
            Matcher fm = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"").matcher(disposition);
            if (nm.find() && nm.group(1).equals("file")) {
                if (!fm.find() || fm.group(1).isEmpty()) throw new HttpError(400, "missing_filename");
                byte[] bytes = Arrays.copyOfRange(body, headerEnd + 4, next);
                if (bytes.length == 0) throw new HttpError(400, "empty_file");
                addMedia(planId, fm.group(1), bytes);
                JSONObject out = new JSONObject().put("plan", plan(planId));
                if (type.toLowerCase().startsWith("video/")) out.put("jobId", newJob(planId));
                return out;
            }
            pos = next + 2;
        }
        throw new HttpError(400, "missing_file_part");
    }
}
