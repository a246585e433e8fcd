/*
 * Part of the stand-in server (see StubServer): stands in for Consul (kv store and service
 * catalog, ACL token checked) and for the bucket holding its token file.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stubserver.Req.obj;
import static stubserver.Req.str;

final class Consul {
    private Consul() { }

    static void install() {
        // GET /app-tokens/<name>: the token file, without a trailing newline
        StubServer.FAMILIES.put("token", r -> {
            String[] s = r.segments();
            String token = s.length == 2 && s[0].equals("app-tokens") ? StubServer.store.consulTokens.get(s[1]) : null;
            if (token == null) r.fail(404, "NoSuchKey");
            else r.text(200, "text/plain", token);
        });
        StubServer.FAMILIES.put("consul", Consul::handle);
    }

    static void handle(Req r) throws Exception {
        Store st = StubServer.store;
        if (!st.consulTokens.containsValue(r.header("X-Consul-Token"))) {
            r.text(403, "text/plain", "ACL not found");
            return;
        }
        if (r.path.startsWith("/v1/kv/")) {
            String key = r.path.substring("/v1/kv/".length());
            if (!st.kv.containsKey(key)) r.text(404, "text/plain", "");
            else r.text(200, "application/json", st.kv.get(key));
        } else if (r.path.startsWith("/v1/catalog/service/")) {
            // The nodes of one service, filtered by ?tag= as Consul does
            String name = r.path.substring("/v1/catalog/service/".length());
            String tag = r.q.get("tag");
            JsonArray a = new JsonArray();
            int i = 0;
            for (JsonElement e : st.read("consul/services.json").getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                i++;
                if (!str(s, "ServiceName").equals(name)) continue;
                if (tag != null && !tag.isEmpty() && !s.getAsJsonArray("ServiceTags").toString().contains("\"" + tag + "\"")) continue;
                // Address, port and datacenter are fixed here, and only the entry's own keys
                // replace them; ?index and ?wait are ignored, so every answer comes at once,
                // whereas real Consul reports what each node registered and holds a blocking query
                // until the index changes.
                JsonObject n = obj("ID", "node-" + i, "Node", "node-" + i, "Address", "127.0.0.1", "Datacenter", "dc1",
                        "ServiceKind", "", "ServiceID", name + "-" + i, "ServicePort", 443, "ServiceEnableTagOverride", false,
                        "CreateIndex", 10 + i, "ModifyIndex", 10 + i);
                for (String k : s.keySet()) n.add(k, s.get(k));
                a.add(n);
            }
            r.json(200, a);
        } else {
            r.text(404, "text/plain", "");
        }
    }
}
