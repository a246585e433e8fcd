/*
 * Part of the stand-in server (see StubServer): stands in for the platform API (the Consul
 * service "papi"): credentials, sign-in, users and registration, the per-user catalogue,
 * enrolment, events, tasks, certificates, approvals, and DownloadRequest, which signs access to
 * a file on the content host (see Content). Calls need the scope's Basic host:api-key credentials.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Req.arr;
import static stubserver.Req.obj;
import static stubserver.Req.str;
import static stubserver.Store.name;
import static stubserver.Store.state;

/**
 * Every call first compares the Authorization header with Basic over the scope's host and api-key,
 * then takes its parameters from the JSON body or its "params" object and dispatches on the path.
 * The user and item are resolved once up front from uid/learner_id and ref/task_id, so each
 * operation only checks them for null. State lives in the shared Store: per-user state objects,
 * the approvals list, LRS tokens and content tokens. Enrolment with an admin approver and
 * approval-mode task submission queue an approval, which resolve later applies to the learner.
 * Catalogue entries, seat counts and certificates are recomputed from that state on each request.
 */
final class Papi {
    private Papi() { }

    static void install() { StubServer.FAMILIES.put("papi", Papi::handle); }

    static void handle(Req r) throws Exception {
        Store st = StubServer.store;
        JsonObject scope = st.scope();
        String basic = "Basic " + Base64.getEncoder().encodeToString((str(scope, "host") + ":" + str(scope, "api-key")).getBytes(UTF_8));
        if (!r.header("Authorization").trim().equals(basic)) {
            r.fail(401, "invalid credentials");
            return;
        }
        JsonObject b = r.body.length > 0 && r.json().isJsonObject() ? r.json().getAsJsonObject() : new JsonObject();
        JsonObject p = b.has("params") ? b.getAsJsonObject("params") : b;
        String op = r.path.substring(1);
        JsonObject u = st.user(str(p, "uid").isEmpty() ? str(p, "learner_id") : str(p, "uid"));
        JsonObject item = st.item(str(p, "ref").isEmpty() ? str(p, "task_id") : str(p, "ref"));
        switch (op) {
            case "ValidateCredentials" -> {
                JsonObject v = st.user(str(p, "username"));
                String status = v == null ? "NotFound" : !str(v, "password").equals(str(p, "password")) ? "InvalidPassword"
                        : v.has("locked") ? "Locked" : v.has("requiresApproval") ? "RequiresApproval" : "Success";
                r.json(200, obj("status", status, "userId", str(v, "id")));
            }
            case "SignIn" -> {
                JsonObject v = st.user(str(p, "username"));
                if (v == null || v.has("locked")) {
                    r.fail(404, "user not found");
                    return;
                }
                String token = "Basic " + Base64.getEncoder().encodeToString((str(v, "id") + ":" + UUID.randomUUID()).getBytes(UTF_8));
                st.lrsTokens.put(token, str(v, "id"));
                JsonObject agent = obj("name", name(v), "objectType", "Agent",
                        "account", obj("homePage", "https://" + str(scope, "host"), "name", str(v, "id")));
                r.json(200, obj("lrsConfig", obj("endpoint", "https://" + StubServer.hostOf("lrs") + "/", "authToken", token,
                        "agent", agent.toString()), "scope", str(scope, "host"), "userId", str(v, "id"),
                        "userName", str(v.getAsJsonObject("profile"), "username")));
            }
            case "GetUser" -> {
                if (u == null) r.fail(404, "user not found");
                else r.json(200, obj("params", obj("ref", str(u, "id"), "uid", str(u.getAsJsonObject("profile"), "username")),
                        "profile", u.get("profile")));
            }
            case "ProfileFields" -> r.json(200, obj("Fields", st.read("profile-fields.json")));
            case "SetUser" -> setUser(r, st, b, p, u);
            case "ResetPassword", "RegisterDevice" -> {
                if (u == null) {
                    r.fail(404, "user not found");
                    return;
                }
                if (op.equals("ResetPassword")) {
                    state(u, "resets").addProperty(Req.iso(Instant.now()), "reset link sent to " + str(u.getAsJsonObject("profile"), "mail"));
                } else {
                    arr(state(u, "account"), "devices").add(obj("platform", str(p, "platform"), "name", str(p, "name"), "token", str(p, "token")));
                }
                r.send(200, "text/plain", new byte[0]);
            }
            case "GetCatalogue" -> {
                JsonArray items = new JsonArray();
                for (JsonObject i : st.items.values()) items.add(item(st, u, i));
                r.json(200, obj("id", str(p, "uid"), "Categories", st.catalogue.get("categories"), "Items", items));
            }
            case "GetAttachments" -> {
                if (item == null) r.fail(404, "no such item");
                else r.json(200, attachments(item));
            }
            case "EnrolLearner", "UnenrolLearner", "SetUserEventInterest" -> {
                if (u == null || item == null) {
                    r.fail(404, "no such user or item");
                    return;
                }
                String id = str(item, "Id");
                st.withdraw(u, id, "Enrolment");
                String e = op.equals("UnenrolLearner") ? "NotEnrolled" : op.equals("SetUserEventInterest") ? "PendingAdminApproval"
                        : str(item, "EnrolmentMode").equals("RequiredWithAdminApprover") ? "PendingAdminApproval" : "Enrolled";
                if (op.equals("EnrolLearner") && e.equals("PendingAdminApproval")) st.requestApproval(u, item, "Enrolment");
                state(u, "enrolment").addProperty(id, e);
                r.send(200, "text/plain", new byte[0]);
            }
            case "SetUserSessionEnrollment" -> {
                JsonObject event = null;
                for (JsonObject i : st.items.values()) for (JsonElement s : arr(i, "x-sessions"))
                    if (str(s.getAsJsonObject(), "Id").equals(str(p, "ref"))) event = i;
                if (u == null || event == null) {
                    r.fail(404, "no such user or session");
                    return;
                }
                JsonObject mine = state(u, "sessions");
                if (str(p, "status").equals("Enrolled")) {
                    if (!str(mine, str(p, "ref")).equals("Enrolled") && seatsLeft(st, event, str(p, "ref")) <= 0) {
                        r.fail(409, "no seats left");
                        return;
                    }
                    mine.addProperty(str(p, "ref"), "Enrolled");
                } else {
                    mine.remove(str(p, "ref"));
                }
                r.send(200, "text/plain", new byte[0]);
            }
            case "SetUserContentStatus" -> {
                if (u == null || item == null) r.fail(404, "no such user or item");
                else {
                    st.complete(u, str(item, "Id"), str(p, "status"));
                    r.send(200, "text/plain", new byte[0]);
                }
            }
            case "LearnerCertificates" -> {
                JsonArray certifications = new JsonArray();
                for (JsonElement c : st.catalogue.getAsJsonArray("certifications"))
                    certifications.add(obj("id", c.getAsJsonObject().get("id"), "name", str(c.getAsJsonObject(), "name")));
                r.json(200, obj("certificates", certificates(st, u), "certifications", certifications));
            }
            case "LearnerCertificate" -> {
                for (JsonElement c : certificates(st, u)) {
                    JsonObject cert = c.getAsJsonObject();
                    if (!str(cert, "id").equals(str(p, "ref"))) continue;
                    r.send(200, "application/pdf", Content.pdf(List.of("Certificate of completion", "", str(cert, "title"),
                            "", "awarded to " + name(u), "on " + str(cert, "timestamp").substring(0, 10))));
                    return;
                }
                r.fail(404, "no such certificate");
            }
            case "tasks/GetTask" -> {
                if (u == null || item == null || !item.has("x-task")) {
                    r.fail(404, "no such user or task");
                    return;
                }
                JsonObject t = Store.task(u, str(item, "Id")), def = item.getAsJsonObject("x-task");
                JsonArray evidence = new JsonArray();
                for (JsonElement e : t.getAsJsonArray("evidence"))
                    evidence.add(obj("name", str(e.getAsJsonObject(), "name"), "launchPath", str(e.getAsJsonObject(), "launchPath")));
                r.json(200, obj("task", obj("id", str(item, "Id"), "title", str(item, "Name"), "long_description", str(def, "long_description"),
                                "completionState", str(t, "state"), "mode", str(def, "mode"), "submission_text", str(t, "submission_text")),
                        "comments", t.get("comments"), "attachments", attachments(item), "evidence", evidence));
            }
            case "tasks/SetTask" -> setTask(r, st, b, p, u, item);
            case "approvals/ReadApprovals" -> {
                JsonArray a = new JsonArray();
                for (JsonObject ap : st.approvals) {
                    if (!str(ap, "approver").equals(str(p, "ref"))) continue;
                    JsonObject o = ap.deepCopy();
                    o.remove("comments");
                    a.add(o);
                }
                r.json(200, a);
            }
            case "approvals/ReadComments", "approvals/AddComment", "approvals/AcceptApproval", "approvals/RejectApproval" -> {
                String key = op.equals("approvals/ReadComments") ? str(p, "ref") : str(b.getAsJsonObject("approval"), "key");
                JsonObject ap = st.approvals.stream().filter(a -> str(a, "key").equals(key)).findFirst().orElse(null);
                if (ap == null) {
                    r.fail(404, "no such approval");
                    return;
                }
                if (op.equals("approvals/ReadComments")) {
                    r.json(200, arr(ap, "comments"));
                    return;
                }
                if (!op.equals("approvals/AddComment")) {
                    if (!str(ap, "status").equals("Pending")) {
                        r.fail(409, "approval already " + str(ap, "status"));
                        return;
                    }
                    resolve(st, ap, op.equals("approvals/AcceptApproval"));
                }
                if (b.has("comment") && b.get("comment").isJsonObject()) {
                    JsonObject c = b.getAsJsonObject("comment").deepCopy();
                    c.addProperty("date", Req.iso(Instant.now()));
                    arr(ap, "comments").add(c);
                }
                r.send(200, "text/plain", new byte[0]);
            }
            case "DownloadRequest" -> {
                if (str(p, "ref").isEmpty() || str(p, "launch").isEmpty()) {
                    r.fail(400, "ref and launch are needed");
                    return;
                }
                String token = UUID.randomUUID().toString();
                st.contentTokens.put(token, str(p, "ref"));
                JsonArray hosts = new JsonArray();
                hosts.add(StubServer.hostOf("content"));
                r.json(200, obj("ref", str(p, "ref"), "region", "eu-west-1", "launch", "/" + str(p, "ref") + "/" + str(p, "launch"),
                        "token", token, "hosts", hosts));
            }
            default -> r.fail(404, "no such call " + op);
        }
    }

    /** SetUser: action "create" registers a user who can then sign in; "update" changes a profile. */
    private static void setUser(Req r, Store st, JsonObject b, JsonObject p, JsonObject u) throws Exception {
        JsonObject given = b.has("profile") ? b.getAsJsonObject("profile") : new JsonObject(), profile = new JsonObject();
        JsonArray fields = st.read("profile-fields.json").getAsJsonArray();
        for (String k : given.keySet()) {
            String key = k.equalsIgnoreCase("username") ? "username" : k;
            for (JsonElement f : fields) if (str(f.getAsJsonObject(), "Label").equals(k)) key = str(f.getAsJsonObject(), "Name");
            if (!k.equalsIgnoreCase("password")) profile.add(key, given.get(k));
        }
        if (str(p, "action").equals("update")) {
            if (u == null) r.fail(404, "user not found");
            else {
                for (String k : profile.keySet()) if (!k.equals("username")) u.getAsJsonObject("profile").add(k, profile.get(k));
                r.send(200, "text/plain", new byte[0]);
            }
            return;
        }
        String username = str(profile, "username").isEmpty() ? str(profile, "mail") : str(profile, "username");
        String password = str(b.getAsJsonObject("password"), "value");
        List<String> missing = new ArrayList<>();
        for (JsonElement f : fields) {
            JsonObject field = f.getAsJsonObject();
            if (field.get("IsMandatory").getAsBoolean() && !field.get("IsAdminOnly").getAsBoolean() && str(profile, str(field, "Name")).isEmpty())
                missing.add(str(field, "Name"));
        }
        if (!str(p, "action").equals("create") || username.isEmpty() || password.length() < 8 || !missing.isEmpty()) {
            r.fail(400, "needs action create, a user name, a password of 8 or more and " + missing);
        } else if (st.user(username) != null) {
            r.fail(409, "user name already taken");
        } else {
            profile.addProperty("username", username);
            String id = "U" + st.nextUser++;
            st.users.put(id, obj("id", id, "password", password, "role", "learner", "profile", profile, "state", new JsonObject()));
            r.send(200, "text/plain", new byte[0]);
        }
    }

    private static void setTask(Req r, Store st, JsonObject b, JsonObject p, JsonObject u, JsonObject item) throws Exception {
        if (u == null || item == null || !item.has("x-task")) {
            r.fail(404, "no such user or task");
            return;
        }
        String id = str(item, "Id");
        JsonObject t = Store.task(u, id);
        String state = str(t, "state"), action = str(p, "action").toLowerCase();
        switch (action) {
            case "addcomment" -> t.getAsJsonArray("comments").add(obj("comment", str(b, "comment_text"), "commenterId", str(u, "id"),
                    "commenterName", name(u), "mail", str(u.getAsJsonObject("profile"), "mail"),
                    "timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
            case "removeattachment" -> {
                if (!t.getAsJsonArray("evidence").asList().removeIf(e -> str(e.getAsJsonObject(), "launchPath").equals(str(p, "attachment_id")))) {
                    r.fail(404, "no such evidence");
                    return;
                }
            }
            case "save", "submit" -> {
                if (state.matches("PendingApproval|Completed")) {
                    r.fail(409, "task is " + state);
                    return;
                }
                t.addProperty("submission_text", str(b, "submission_text"));
                boolean approval = str(item.getAsJsonObject("x-task"), "mode").equals("approvalRequired");
                t.addProperty("state", action.equals("save") ? "Attempted" : approval ? "PendingApproval" : "Completed");
                if (action.equals("submit") && approval) st.requestApproval(u, item, "Task");
                if (str(t, "state").equals("Completed")) state(u, "completedOn").addProperty(id, Req.iso(Instant.now()));
            }
            case "cancel" -> {
                if (!state.equals("PendingApproval")) {
                    r.fail(409, "task is " + state);
                    return;
                }
                st.withdraw(u, id, "Task");
                t.addProperty("state", "Attempted");
            }
            default -> {
                r.fail(400, "unknown action " + action);
                return;
            }
        }
        r.send(200, "text/plain", new byte[0]);
    }

    /** Accepts or rejects an approval and applies it to the learner's enrolment or task. */
    private static void resolve(Store st, JsonObject ap, boolean accept) {
        ap.addProperty("status", accept ? "Approved" : "Rejected");
        JsonObject learner = st.users.get(str(ap, "user_ref"));
        String id = str(ap, "content_ref");
        if (learner == null) return;
        if (str(ap, "type").equals("Task")) {
            Store.task(learner, id).addProperty("state", accept ? "Completed" : "Rejected");
            if (accept) state(learner, "completedOn").addProperty(id, Req.iso(Instant.now()));
        } else {
            state(learner, "enrolment").addProperty(id, accept ? "Enrolled" : "NotEnrolled");
        }
    }

    /** An item as the given user (null: a guest) sees it in GetCatalogue. */
    static JsonObject item(Store st, JsonObject u, JsonObject it) {
        String id = str(it, "Id");
        JsonObject o = new JsonObject();
        for (String k : it.keySet()) if (!k.startsWith("x-")) o.add(k, it.get(k).deepCopy());
        String thumb = "https://" + StubServer.hostOf("content") + "/media-server/" + (it.has("x-thumb") ? str(it, "x-thumb") : "thumb.png");
        StringBuilder all = new StringBuilder(str(it, "Name") + " " + str(it, "Description") + " " + str(it, "FriendlyType"));
        for (JsonElement c : st.catalogue.getAsJsonArray("categories"))
            if (arr(it, "Categories").contains(c.getAsJsonObject().get("Id"))) all.append(' ').append(str(c.getAsJsonObject(), "Name"));
        o.addProperty("primaryKey", id);
        o.addProperty("ThumbnailUrl", thumb);
        o.addProperty("image", thumb);
        o.addProperty("ActivityId", Store.activityId(st, it));
        o.addProperty("xAll", all.toString().toLowerCase());
        o.addProperty("Completion", st.completion(u, id));
        o.addProperty("Enrolment", st.enrolment(u, it));
        if (!o.has("TargetingMode")) o.addProperty("TargetingMode", "All");
        if (it.has("x-sessions")) {
            JsonArray sessions = new JsonArray();
            for (JsonElement e : it.getAsJsonArray("x-sessions")) {
                JsonObject s = e.getAsJsonObject();
                Instant start = st.today.plus(s.get("days").getAsLong(), ChronoUnit.DAYS).plus(9, ChronoUnit.HOURS);
                String mine = u == null ? "" : str(state(u, "sessions"), str(s, "Id"));
                if (mine.equals("Enrolled")) o.addProperty("Enrolment", "Enrolled");
                sessions.add(obj("Id", str(s, "Id"), "StartDate", Req.iso(start),
                        "EndDate", Req.iso(start.plus(s.get("hours").getAsLong(), ChronoUnit.HOURS)),
                        "Description", str(s, "Description"), "TotalSeats", s.get("seats"), "AvailableSeats", seatsLeft(st, it, str(s, "Id")),
                        "Location", str(s, "Location"), "CreationDate", Req.iso(st.today.minus(60, ChronoUnit.DAYS)),
                        "Status", mine.equals("Enrolled") ? "Attending" : mine, "EnrolmentMode", str(it, "EnrolmentMode"),
                        "OrganiserUserName", str(s, "Organiser"), "EnrolmentDeadline", Req.iso(start.minus(1, ChronoUnit.DAYS)),
                        "CancellationDeadline", Req.iso(start.minus(2, ChronoUnit.DAYS)),
                        "Enrolment", mine.isEmpty() ? "NotEnrolled" : "Enrolled"));
            }
            o.add("Sessions", sessions);
        }
        return o;
    }

    /** Seats of a session less those taken by others and by the users enrolled here. */
    static int seatsLeft(Store st, JsonObject event, String sessionId) {
        for (JsonElement e : event.getAsJsonArray("x-sessions")) {
            JsonObject s = e.getAsJsonObject();
            if (!str(s, "Id").equals(sessionId)) continue;
            int left = s.get("seats").getAsInt() - s.get("taken").getAsInt();
            for (JsonObject u : st.users.values()) if (str(state(u, "sessions"), sessionId).equals("Enrolled")) left--;
            return left;
        }
        return 0;
    }

    static JsonArray attachments(JsonObject item) {
        JsonArray a = new JsonArray();
        for (JsonElement e : arr(item, "x-attachments"))
            a.add(obj("name", str(e.getAsJsonObject(), "name"), "launchPath", str(e.getAsJsonObject(), "launchPath")));
        return a;
    }

    /** A user's certificates: one per certification whose item the user has completed. */
    static JsonArray certificates(Store st, JsonObject u) {
        JsonArray a = new JsonArray();
        if (u == null) return a;
        int userNo = Integer.parseInt(str(u, "id").replaceAll("\\D", ""));
        for (JsonElement e : st.catalogue.getAsJsonArray("certifications")) {
            JsonObject c = e.getAsJsonObject();
            String on = st.completedOn(u, str(c, "item"));
            if (!on.isEmpty()) a.add(obj("id", c.get("id").getAsInt() * 10000 + userNo, "certificationId", c.get("id"),
                    "title", str(c, "name"), "timestamp", on));
        }
        return a;
    }
}
