/*
 * Part of the stand-in server (see StubServer): stands in for the preference service, the
 * e-commerce licence check (every item unpaid), the
 * postcode service, the Vimeo API and player, and the news feed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Req.obj;
import static stubserver.Req.str;

/**
 * Six handlers that install registers under family keys in StubServer.FAMILIES, so it must run
 * before requests for these families are dispatched. Each handler reads the shared store.
 * Preferences are kept per user under the "prefs" state, with Base64 content and timestamps to the
 * second. The licence answer is looked up in the store's paid set. Postcodes are found by exact
 * code or by a haversine radius search over postcodes.json. Video metadata links to the player
 * family, which serves the same padded clip bytes. The RSS feed and article pages come from
 * news.json, with dates counted back from the store's today.
 */
final class Others {
    private Others() { }

    static void install() {
        StubServer.FAMILIES.put("prefs", Others::preferences);
        StubServer.FAMILIES.put("ecom", Others::licence);
        StubServer.FAMILIES.put("postcodes", Others::postcodes);
        StubServer.FAMILIES.put("vimeo-api", Others::vimeo);
        StubServer.FAMILIES.put("vimeo-player", Others::player);
        StubServer.FAMILIES.put("rss", Others::news);
    }

    /**
     * GET /preferences/{user}: [{type, timestamp, hash, contentType, contentLength}];
     * GET /preferences/{user}/{type}: {type, timestamp, contentType, content};
     * PUT or POST /preferences/{user}/{type} with the Base64 content (raw, a JSON string or
     * {"content": ...}) stores it; DELETE removes it. {user} is a user id or name.
     */
    static void preferences(Req r) throws Exception {
        String[] s = r.segments();
        JsonObject u = s.length >= 2 && s[0].equals("preferences") ? StubServer.store.user(s[1]) : null;
        if (u == null || s.length > 3) {
            r.fail(404, "no such user");
            return;
        }
        JsonObject prefs = Store.state(u, "prefs");
        if (s.length == 2) {
            JsonArray a = new JsonArray();
            for (var e : prefs.entrySet()) {
                String content = str(e.getValue().getAsJsonObject(), "content");
                a.add(obj("type", e.getKey(), "timestamp", str(e.getValue().getAsJsonObject(), "timestamp"), "contentType", "application/json",
                        "contentLength", String.valueOf(Base64.getDecoder().decode(content).length),
                        "hash", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content.getBytes(UTF_8)))));
            }
            r.json(200, a);
        } else if (r.method.equals("PUT") || r.method.equals("POST")) {
            String content = r.text().trim();
            if (content.startsWith("{")) content = str(r.json().getAsJsonObject(), "content");
            else if (content.startsWith("\"")) content = r.json().getAsString();
            try {
                Base64.getDecoder().decode(content);
            } catch (IllegalArgumentException e) {
                r.fail(400, "content is not Base64");
                return;
            }
            prefs.add(s[2], obj("content", content, "timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
            r.send(200, "text/plain", new byte[0]);
        } else if (!prefs.has(s[2])) {
            r.fail(404, "no such preference");
        } else if (r.method.equals("DELETE")) {
            prefs.remove(s[2]);
            r.send(204, "text/plain", new byte[0]);
        } else {
            JsonObject p = prefs.getAsJsonObject(s[2]);
            r.json(200, obj("type", s[2], "timestamp", str(p, "timestamp"), "contentType", "application/json", "content", str(p, "content")));
        }
    }

    /**
     * Any path: the user and item come from the query or the JSON body (its params or itself),
     * as uid/userId and ref/itemId. Answers {"result": "false"}: no item is paid.
     */
    static void licence(Req r) throws Exception {
        JsonObject b = r.body.length > 0 && r.json().isJsonObject() ? r.json().getAsJsonObject() : new JsonObject();
        if (b.has("params")) b = b.getAsJsonObject("params");
        for (var e : r.q.entrySet()) b.addProperty(e.getKey(), e.getValue());
        String item = str(b, "ref").isEmpty() ? str(b, "itemId") : str(b, "ref"), uid = str(b, "uid").isEmpty() ? str(b, "userId") : str(b, "uid");
        if (item.isEmpty()) r.fail(400, "no item given");
        else r.json(200, obj("result", String.valueOf(StubServer.store.paid.contains(item)), "uid", uid, "ref", item));
    }

    /** GET /postcodes/{postcode}; GET /postcodes?lon=&lat=[&radius=metres]: nearest first. */
    static void postcodes(Req r) throws Exception {
        JsonArray all = StubServer.store.read("postcodes.json").getAsJsonArray();
        String[] s = r.segments();
        if (s.length == 2 && s[0].equals("postcodes")) {
            String wanted = s[1].replace(" ", "").toUpperCase();
            for (JsonElement e : all)
                if (str(e.getAsJsonObject(), "postcode").replace(" ", "").equals(wanted)) {
                    r.json(200, obj("status", 200, "result", e));
                    return;
                }
            r.json(404, obj("status", 404, "error", wanted.matches("[A-Z]{1,2}\\d[A-Z\\d]?\\d[A-Z]{2}") ? "Postcode not found" : "Invalid postcode"));
        } else if (s.length == 1 && s[0].equals("postcodes") && r.q.containsKey("lat") && r.q.containsKey("lon")) {
            double lat = Double.parseDouble(r.q.get("lat")), lon = Double.parseDouble(r.q.get("lon"));
            // The radius defaults to 1000 metres, has no upper bound, and the result list is not
            // cut to a count, whereas postcodes.io defaults to 100 metres and caps both the radius
            // and the number of results.
            double radius = Double.parseDouble(r.q.getOrDefault("radius", "1000"));
            List<JsonObject> near = new ArrayList<>();
            for (JsonElement e : all) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                double dLat = Math.toRadians(p.get("latitude").getAsDouble() - lat), dLon = Math.toRadians(p.get("longitude").getAsDouble() - lon);
                double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
                p.addProperty("distance", 2 * 6371008.8 * Math.asin(Math.sqrt(h)));
                if (p.get("distance").getAsDouble() <= radius) near.add(p);
            }
            near.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
            r.json(200, obj("status", 200, "result", near.isEmpty() ? null : near));
        } else {
            r.json(400, obj("status", 400, "error", "Invalid request"));
        }
    }

    /** GET /videos/{id} with "Authorization: bearer <scope vimeo-token>": the video's renditions. */
    static void vimeo(Req r) throws Exception {
        String[] s = r.segments();
        JsonObject videos = StubServer.store.read("vimeo.json").getAsJsonObject();
        if (!r.header("Authorization").equalsIgnoreCase("bearer " + str(StubServer.store.scope(), "vimeo-token"))) {
            r.json(401, obj("error", "You must provide a valid authenticated access token."));
        } else if (s.length != 2 || !s[0].equals("videos") || !videos.has(s[1])) {
            r.json(404, obj("error", "The requested video couldn't be found."));
        } else {
            JsonObject v = videos.getAsJsonObject(s[1]);
            JsonArray files = new JsonArray();
            for (JsonElement e : v.getAsJsonArray("renditions")) {
                JsonObject f = e.getAsJsonObject();
                byte[] b = rendition(f);
                files.add(obj("quality", str(f, "quality"), "public_name", str(f, "public_name"), "type", "video/mp4",
                        "width", f.get("width"), "height", f.get("height"), "size", b.length,
                        "size_short", String.format(Locale.ROOT, "%.2fMB", b.length / 1048576.0),
                        "md5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b)),
                        "link", "https://" + StubServer.hostOf("vimeo-player") + "/external/" + s[1] + "." + str(f, "quality") + ".mp4"));
            }
            r.json(200, obj("uri", "/videos/" + s[1], "name", str(v, "name"), "files", files));
        }
    }

    /** GET /external/{id}.{quality}.mp4: a rendition; GET /video/{id}: the player page. */
    static void player(Req r) throws Exception {
        String[] s = r.segments();
        JsonObject videos = StubServer.store.read("vimeo.json").getAsJsonObject();
        if (s.length == 2 && s[0].equals("external") && s[1].matches("\\w+\\.\\w+\\.mp4") && videos.has(s[1].split("\\.")[0])) {
            for (JsonElement e : videos.getAsJsonObject(s[1].split("\\.")[0]).getAsJsonArray("renditions"))
                if (str(e.getAsJsonObject(), "quality").equals(s[1].split("\\.")[1])) {
                    r.send(200, "video/mp4", rendition(e.getAsJsonObject()));
                    return;
                }
        } else if (s.length == 2 && s[0].equals("video") && videos.has(s[1])) {
            JsonObject v = videos.getAsJsonObject(s[1]);
            String last = str(v.getAsJsonArray("renditions").get(v.getAsJsonArray("renditions").size() - 1).getAsJsonObject(), "quality");
            r.text(200, "text/html", "<!DOCTYPE html><html><head><title>" + str(v, "name") + "</title></head><body style=\"margin:0\">"
                    + "<video controls style=\"width:100%\" src=\"/external/" + s[1] + "." + last + ".mp4\"></video></body></html>");
            return;
        }
        r.fail(404, "not found");
    }

    /** The sample clip padded with an MP4 "free" box to the rendition's extra size. */
    private static byte[] rendition(JsonObject f) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(Files.readAllBytes(StubServer.data.resolve("content/media/clip.mp4")));
        int pad = f.get("pad").getAsInt();
        if (pad >= 8) {
            b.write(ByteBuffer.allocate(8).putInt(pad).put("free".getBytes(UTF_8)).array());
            b.write(new byte[pad - 8]);
        }
        return b.toByteArray();
    }

    /** GET /feed/: RSS 2.0 built from data/news.json; GET /articles/{id}.html: an article. */
    static void news(Req r) throws Exception {
        JsonObject news = StubServer.store.read("news.json").getAsJsonObject();
        String base = "https://" + r.host;
        if (r.path.matches("/feed/?")) {
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>"
                    + xml(str(news, "title")) + "</title><link>" + base + "/</link><description>" + xml(str(news, "description")) + "</description>");
            for (JsonElement e : news.getAsJsonArray("items")) {
                JsonObject a = e.getAsJsonObject();
                Instant when = StubServer.store.today.minus(a.get("days").getAsLong(), ChronoUnit.DAYS).plus(8, ChronoUnit.HOURS);
                x.append("<item><title>").append(xml(str(a, "title"))).append("</title><link>").append(base).append("/articles/").append(str(a, "id"))
                        .append(".html</link><guid>").append(base).append("/articles/").append(str(a, "id")).append(".html</guid><pubDate>")
                        .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(when.atOffset(ZoneOffset.UTC))).append("</pubDate><description>")
                        .append(xml(str(a, "summary"))).append("</description></item>");
            }
            r.text(200, "application/rss+xml; charset=utf-8", x.append("</channel></rss>\n").toString());
            return;
        }
        for (JsonElement e : news.getAsJsonArray("items")) {
            JsonObject a = e.getAsJsonObject();
            if (r.path.equals("/articles/" + str(a, "id") + ".html")) {
                r.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(str(a, "title"))
                        + "</title></head><body><h1>" + xml(str(a, "title")) + "</h1><p>" + xml(str(a, "body")) + "</p></body></html>");
                return;
            }
        }
        r.fail(404, "not found");
    }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
