/*
 * Part of the stand-in server (see StubServer): stands in for the web sites the app opens: the
 * single-sign-on service (/authorize sign-in page redirecting to the app's callback with a token,
 * /userinfo), the forum (signed single sign-on with the scope's api-key), the chatbot (signed
 * query) and the learner portal (signed sso hash checked at /sso/verify, other pages from
 * data/web/).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Others.xml;
import static stubserver.Req.obj;
import static stubserver.Req.str;

final class Web {
    private Web() { }

    /** Forum nonces handed out and not yet used. */
    private static final Map<String, Boolean> NONCES = new HashMap<>();

    static void install() {
        StubServer.FAMILIES.put("sso", Web::sso);
        StubServer.FAMILIES.put("forum", Web::forum);
        StubServer.FAMILIES.put("chatbot", Web::chatbot);
        StubServer.FAMILIES.put("portal", Web::portal);
    }

    static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes(UTF_8)));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(title) + "</title></head><body><h1>" + xml(title) + "</h1>" + body + "</body></html>";
    }

    /** The fields of a Base64 "a=1&b=2" payload, as signed sign-ins carry them. */
    static Map<String, String> fields(String b64) {
        Map<String, String> m = new HashMap<>();
        for (String kv : new String(Base64.getMimeDecoder().decode(b64), UTF_8).split("&")) {
            String[] p = kv.split("=", 2);
            m.put(p[0], p.length > 1 ? p[1] : "");
        }
        return m;
    }

    static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    /** /authorize (sign-in page, then a redirect to redirect_uri#access_token=..&id_token=..), /userinfo. */
    static void sso(Req r) throws Exception {
        Store st = StubServer.store;
        String tenant = str(st.scope(), "sso-tenant"), client = tenant.contains("!") ? tenant.split("!")[1] : "";
        if (r.path.equals("/authorize")) {
            if (!client.equals(r.q.get("client_id")) || !r.q.getOrDefault("redirect_uri", "").startsWith("https://" + r.host + "/")) {
                r.text(400, "text/html", page("Sign-in error", "<p>Unknown client or callback.</p>"));
                return;
            }
            JsonObject u = st.user(r.q.get("username"));
            if (u != null && str(u, "password").equals(r.q.get("password")) && !u.has("locked")) {
                String token = UUID.randomUUID().toString().replace("-", "");
                st.ssoTokens.put(token, str(u, "id"));
                String head = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8));
                String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(obj("iss", "https://" + r.host + "/", "sub", "auth0|" + str(u, "id"),
                        "aud", client, "iat", Instant.now().getEpochSecond(), "exp", Instant.now().getEpochSecond() + 7200).toString().getBytes(UTF_8));
                // The id_token is signed HS256 with the client id as the key, whereas Auth0 signs
                // HS256 tokens with the application's client secret, so only code that verifies
                // with the client id accepts it.
                String jwt = head + "." + claims + "." + Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(HexFormat.of().parseHex(hmac(client, head + "." + claims)));
                r.redirect(r.q.get("redirect_uri") + "#access_token=" + token + "&id_token=" + jwt + "&token_type=Bearer&expires_in=7200");
                return;
            }
            StringBuilder form = new StringBuilder(r.q.containsKey("username") ? "<p>Wrong user name or password.</p>" : "");
            form.append("<form method=\"get\" action=\"/authorize\">");
            for (var e : r.q.entrySet())
                if (!e.getKey().matches("username|password")) form.append("<input type=\"hidden\" name=\"").append(xml(e.getKey())).append("\" value=\"").append(xml(e.getValue())).append("\">");
            form.append("<input name=\"username\" placeholder=\"User name\"><input name=\"password\" type=\"password\" placeholder=\"Password\"><button>Sign in</button></form>");
            r.text(200, "text/html; charset=utf-8", page("Sign in", form.toString()));
        } else if (r.path.matches("/userinfo/?")) {
            String id = st.ssoTokens.get(r.header("Authorization").replaceFirst("(?i)^bearer ", ""));
            if (id == null) {
                r.text(401, "text/plain", "Unauthorized");
                return;
            }
            JsonObject u = st.users.get(id), p = u.getAsJsonObject("profile");
            // email_verified is always true and picture is the same content-host thumbnail for
            // every user, unlike a real userinfo answer, which reports each account's own values.
            r.json(200, obj("sub", "auth0|" + id, "nickname", str(p, "username"), "name", Store.name(u), "given_name", str(p, "forename"),
                    "family_name", str(p, "surname"), "email", str(p, "mail"), "email_verified", true, "upn", str(p, "username"),
                    "picture", "https://" + StubServer.hostOf("content") + "/media-server/thumb.png", "updated_at", Req.iso(Instant.now())));
        } else {
            r.text(200, "text/html", page("Signed in", "<p>You can return to the app.</p>"));
        }
    }

    /**
     * A forum page without a session redirects to /session/sso_provider?sso=..&sig=.. (the app
     * answers it); /session/sso_login?sso=..&sig=.. checks that answer and opens the session.
     */
    static void forum(Req r) throws Exception {
        String secret = str(StubServer.store.scope(), "api-key");
        String cookie = r.header("Cookie").replaceAll(".*forum_user=([^;]*).*", "$1");
        if (r.path.equals("/session/sso_login")) {
            String sso = r.raw("sso");
            if (!MessageDigest.isEqual(hmac(secret, sso).getBytes(UTF_8), r.q.getOrDefault("sig", "").getBytes(UTF_8))) {
                r.text(403, "text/html", page("Forum", "<p>Sign-in signature does not match.</p>"));
                return;
            }
            Map<String, String> fields = fields(sso);
            // Only the nonce and external_id are checked. Discourse also requires an email in the
            // returned payload and expires unused nonces, while here a nonce stays valid until it
            // is used.
            if (NONCES.remove(fields.getOrDefault("nonce", "")) == null || StubServer.store.user(fields.get("external_id")) == null) {
                r.text(403, "text/html", page("Forum", "<p>Unknown sign-in.</p>"));
                return;
            }
            r.x.getResponseHeaders().add("Set-Cookie", "forum_user=" + enc(fields.get("external_id")) + "; Path=/; Secure");
            r.redirect("/");
        } else if (r.path.equals("/session/sso_provider")) {
            r.text(200, "text/html", page("Forum", "<p>Signing you in...</p>"));
        } else if (StubServer.store.user(cookie) == null || cookie.equals(r.header("Cookie"))) {
            String nonce = UUID.randomUUID().toString();
            NONCES.put(nonce, true);
            String sso = Base64.getEncoder().encodeToString(("nonce=" + nonce + "&return_sso_url=" + enc("https://" + r.host + "/session/sso_login")).getBytes(UTF_8));
            r.redirect("/session/sso_provider?sso=" + enc(sso) + "&sig=" + hmac(secret, sso));
        } else {
            StringBuilder topics = new StringBuilder("<p>Signed in as " + xml(Store.name(StubServer.store.user(cookie))) + "</p><ul>");
            for (var t : StubServer.store.read("web/forum-topics.json").getAsJsonArray()) topics.append("<li>").append(xml(t.getAsString())).append("</li>");
            r.text(200, "text/html; charset=utf-8", page("Learner forum", topics + "</ul>"));
        }
    }

    /** ?first_name=..&userid=..&signature=hmac(key, url before &signature) with the chatbot key in data/web/chatbot.key. */
    static void chatbot(Req r) throws Exception {
        String query = r.x.getRequestURI().getRawQuery();
        int at = query == null ? -1 : query.indexOf("&signature=");
        String signed = at < 0 ? "" : "https://" + r.host + r.x.getRequestURI().getRawPath() + "?" + query.substring(0, at);
        String key = Files.readString(StubServer.data.resolve("web/chatbot.key")).trim();
        if (at < 0 || !hmac(key, signed).equals(r.q.get("signature")) || StubServer.store.user(r.q.get("userid")) == null) {
            r.text(403, "text/html", page("Assistant", "<p>This conversation link is not signed.</p>"));
        } else {
            r.text(200, "text/html; charset=utf-8", page("Assistant", "<p>Hello " + xml(r.q.get("first_name"))
                    + ", what would you like to learn today?</p><input placeholder=\"Ask a question\">"));
        }
    }

    /** /sso/verify?sso=..&hash=..: checks the portal sign-in; other paths: pages from data/web/portal/. */
    static void portal(Req r) throws Exception {
        if (r.path.equals("/sso/verify")) {
            String sso = r.raw("sso");
            Map<String, String> fields = fields(sso);
            JsonObject u = StubServer.store.user(fields.get("user"));
            boolean ok = hmac(str(StubServer.store.scope(), "api-key"), sso).equals(r.q.get("hash")) && u != null
                    && Instant.parse(fields.getOrDefault("exp", "1970-01-01T00:00:00Z")).isAfter(Instant.now());
            if (ok) r.json(200, obj("user", str(u.getAsJsonObject("profile"), "username"), "name", Store.name(u)));
            else r.fail(403, "sign-in not valid");
            return;
        }
        Path dir = StubServer.data.resolve("web/portal");
        Content.serve(r, Content.find(dir, r.path.equals("/") ? "index.html" : r.path.substring(1)));
    }
}
