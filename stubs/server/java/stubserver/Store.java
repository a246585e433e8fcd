/*
 * Part of the stand-in server (see StubServer): the data read from data/ at start and the state
 * that requests change, kept in memory. Per-user state lives in each user's "state" object.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Req.arr;
import static stubserver.Req.child;
import static stubserver.Req.str;

final class Store {
    final Path data;
    /** Consul kv: key (e.g. "app/learnapp/scope") to value. */
    final Map<String, String> kv = new LinkedHashMap<>();
    /** Consul token files: name to token. */
    final Map<String, String> consulTokens = new HashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    final JsonObject catalogue;
    final List<JsonObject> approvals = new ArrayList<>();
    final Set<String> paid = new HashSet<>();
    /** Issued tokens: content access token to ref, LRS Authorization and SSO bearer token to user id. */
    final Map<String, String> contentTokens = new HashMap<>(), lrsTokens = new HashMap<>(), ssoTokens = new HashMap<>();
    final Map<String, JsonObject> statements = new LinkedHashMap<>();
    /** Start of the server's day (UTC): the base of the relative session dates. */
    final Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
    int nextUser = 5001, nextApproval = 1;

    Store(Path data) throws IOException {
        this.data = data;
        Path kvDir = data.resolve("consul/kv");
        try (Stream<Path> files = Files.walk(kvDir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                kv.put(kvDir.relativize(f).toString().replace('\\', '/').replaceAll("\\.json$", ""), Files.readString(f));
        }
        try (Stream<Path> files = Files.list(data.resolve("consul/tokens"))) {
            for (Path f : (Iterable<Path>) files::iterator) consulTokens.put(f.getFileName().toString(), Files.readString(f).trim());
        }
        for (JsonElement u : read("users.json").getAsJsonArray()) {
            JsonObject o = u.getAsJsonObject();
            users.put(str(o, "id"), o);
            for (Map.Entry<String, JsonElement> p : child(child(o, "state"), "prefs").entrySet()) {
                JsonObject pref = p.getValue().getAsJsonObject();
                pref.addProperty("content", Base64.getEncoder().encodeToString(pref.remove("items").toString().getBytes(UTF_8)));
            }
        }
        catalogue = read("catalogue.json").getAsJsonObject();
        for (JsonElement i : catalogue.getAsJsonArray("items")) items.put(str(i.getAsJsonObject(), "Id"), i.getAsJsonObject());
        for (JsonElement a : read("approvals.json").getAsJsonArray()) approvals.add(a.getAsJsonObject());
        nextApproval = approvals.size() + 1;
    }

    JsonElement read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(file)));
    }

    /** The app's scope (the first kv value named ".../scope"). */
    JsonObject scope() {
        for (Map.Entry<String, String> e : kv.entrySet())
            if (e.getKey().endsWith("/scope")) return JsonParser.parseString(e.getValue()).getAsJsonObject();
        return new JsonObject();
    }

    static String activityId(Store st, JsonObject item) { return str(st.catalogue, "activity-base") + str(item, "Id"); }

    /** The user with this id, user name (any case) or e-mail, or null. */
    JsonObject user(String who) {
        if (who == null) return null;
        if (users.containsKey(who)) return users.get(who);
        for (JsonObject u : users.values()) {
            JsonObject p = u.getAsJsonObject("profile");
            if (str(p, "username").equalsIgnoreCase(who) || str(p, "mail").equalsIgnoreCase(who)) return u;
        }
        return null;
    }

    static JsonObject state(JsonObject user, String part) { return child(child(user, "state"), part); }

    static String name(JsonObject user) {
        JsonObject p = user.getAsJsonObject("profile");
        return (str(p, "forename") + " " + str(p, "surname")).trim();
    }

    /** The item for an id, or for a ref such as "host:itemId:userRef" that names one. */
    JsonObject item(String ref) {
        if (items.containsKey(ref)) return items.get(ref);
        for (String part : ref.split(":")) if (items.containsKey(part)) return items.get(part);
        return null;
    }

    /** A user's completion of an item; a curriculum's follows its entries. */
    String completion(JsonObject user, String itemId) {
        JsonObject item = items.get(itemId);
        if (user == null || item == null) return "NotAttempted";
        if (item.has("Entries") && item.getAsJsonArray("Entries").size() > 0) {
            int done = 0, started = 0;
            JsonArray entries = item.getAsJsonArray("Entries");
            for (JsonElement e : entries) {
                String c = completion(user, str(e.getAsJsonObject(), "ItemId"));
                if (c.equals("Completed") || c.equals("Passed")) done++;
                if (!c.equals("NotAttempted")) started++;
            }
            return done == entries.size() ? "Completed" : started > 0 ? "Attempted" : "NotAttempted";
        }
        String c = item.has("x-task") ? str(task(user, itemId), "state") : str(state(user, "completion"), itemId);
        return c.isEmpty() ? "NotAttempted" : c;
    }

    /** When a user completed an item ("" when not completed). */
    String completedOn(JsonObject user, String itemId) {
        JsonObject item = items.get(itemId);
        if (!completion(user, itemId).matches("Completed|Passed")) return "";
        if (!item.has("Entries")) return str(state(user, "completedOn"), itemId);
        String last = "";
        for (JsonElement e : item.getAsJsonArray("Entries")) {
            String t = completedOn(user, str(e.getAsJsonObject(), "ItemId"));
            if (t.compareTo(last) > 0) last = t;
        }
        return last;
    }

    /** Records a completion status; a first Completed or Passed also records its time. */
    void complete(JsonObject user, String itemId, String status) {
        state(user, "completion").addProperty(itemId, status);
        if (status.matches("Completed|Passed") && !state(user, "completedOn").has(itemId))
            state(user, "completedOn").addProperty(itemId, Req.iso(Instant.now()));
    }

    /** A user's enrolment in an item: stored, or what the item's enrolment mode implies. */
    String enrolment(JsonObject user, JsonObject item) {
        String e = user == null ? "" : str(state(user, "enrolment"), str(item, "Id"));
        if (!e.isEmpty()) return e;
        String mode = str(item, "EnrolmentMode");
        return mode.isEmpty() || mode.equals("NotRequired") ? "NotRequired" : "NotEnrolled";
    }

    /** The approver of the learners (the first user with role "approver"). */
    JsonObject approver() {
        for (JsonObject u : users.values()) if (str(u, "role").equals("approver")) return u;
        return null;
    }

    /** Opens a pending approval for the approver, e.g. an enrolment or a task submission. */
    JsonObject requestApproval(JsonObject learner, JsonObject item, String type) {
        JsonObject a = Req.obj("key", "AP" + (nextApproval++), "title", str(item, "Name"), "type", type,
                "content_type", str(item, "FriendlyType"), "content_ref", str(item, "Id"),
                "user_ref", str(learner, "id"), "user_name", name(learner), "approver", str(approver(), "id"),
                "date", Req.iso(Instant.now()), "status", "Pending", "comments", new JsonArray());
        approvals.add(a);
        return a;
    }

    /** Withdraws a learner's pending approvals of one type for an item. */
    void withdraw(JsonObject learner, String itemId, String type) {
        approvals.removeIf(a -> str(a, "user_ref").equals(str(learner, "id")) && str(a, "content_ref").equals(itemId)
                && str(a, "type").equals(type) && str(a, "status").equals("Pending"));
    }

    static JsonObject task(JsonObject user, String taskId) {
        JsonObject t = child(state(user, "tasks"), taskId);
        if (!t.has("state")) t.addProperty("state", "NotAttempted");
        arr(t, "evidence");
        arr(t, "comments");
        return t;
    }
}
