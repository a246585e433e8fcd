/*
 * Part of the stand-in server (see StubServer): stands in for the learning record store at the
 * endpoint SignIn hands out. /statements (POST, PUT) and /agent/states (GET, POST) need the
 * Authorization that SignIn gave the user, and only take that user's agent. A statement about an
 * item's activity updates the user's completion of it, so GetCatalogue reflects it.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static stubserver.Req.child;
import static stubserver.Req.str;

final class Lrs {
    private Lrs() { }

    static void install() { StubServer.FAMILIES.put("lrs", Lrs::handle); }

    static void handle(Req r) throws Exception {
        Store st = StubServer.store;
        String uid = st.lrsTokens.get(r.header("Authorization"));
        if (uid == null) {
            r.fail(401, "unknown credentials");
            return;
        }
        JsonObject u = st.users.get(uid);
        if (r.path.equals("/agent/states")) {
            if (!uid.equals(account(r.q.getOrDefault("agent", "{}")))) {
                r.fail(403, "agent is not the signed-in user");
                return;
            }
            JsonObject states = Store.state(u, "lrsStates");
            if (r.method.equals("POST")) {
                // activity id -> state id -> {document, documentType, timestamp}
                for (var a : r.json().getAsJsonObject().entrySet())
                    for (var s : a.getValue().getAsJsonObject().entrySet()) child(states, a.getKey()).add(s.getKey(), s.getValue());
                r.send(204, "text/plain", new byte[0]);
            } else {
                r.json(200, states);
            }
        } else if (r.path.equals("/statements")) {
            JsonElement body = r.json();
            List<JsonObject> in = new ArrayList<>();
            if (body.isJsonArray()) body.getAsJsonArray().forEach(e -> in.add(e.getAsJsonObject()));
            else in.add(body.getAsJsonObject());
            if (r.q.containsKey("statementId")) in.get(0).addProperty("id", r.q.get("statementId"));
            for (JsonObject s : in) if (!account(str(s, "actor")).equals(uid)) {
                r.fail(403, "actor is not the signed-in user");
                return;
            }
            List<String> ids = new ArrayList<>();
            for (JsonObject s : in) {
                if (str(s, "id").isEmpty()) s.addProperty("id", UUID.randomUUID().toString());
                ids.add(str(s, "id"));
                if (st.statements.containsKey(str(s, "id"))) continue;
                s.addProperty("stored", Req.iso(Instant.now()));
                st.statements.put(str(s, "id"), s);
                record(st, u, s);
            }
            if (r.method.equals("PUT")) r.send(204, "text/plain", new byte[0]);
            else r.json(200, ids);
        } else {
            r.fail(404, "no such resource");
        }
    }

    /** The account name (the user id) of an agent given as JSON text. */
    private static String account(String agent) {
        try {
            return str(JsonParser.parseString(agent).getAsJsonObject().getAsJsonObject("account"), "name");
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Completed, passed and failed set an item's completion; other verbs mark a new item attempted. */
    private static void record(Store st, JsonObject u, JsonObject s) {
        String verb = str(s.getAsJsonObject("verb"), "id"), activity = str(s.getAsJsonObject("object"), "id");
        verb = verb.substring(verb.lastIndexOf('/') + 1);
        for (JsonObject item : st.items.values()) {
            if (!Store.activityId(st, item).equals(activity)) continue;
            String id = str(item, "Id");
            if (verb.matches("completed|passed|failed")) st.complete(u, id, Character.toUpperCase(verb.charAt(0)) + verb.substring(1));
            else if (st.completion(u, id).equals("NotAttempted")) st.complete(u, id, "Attempted");
        }
    }
}
