/*
 * Part of the stand-in server (see StubServer): stands in for the content store that
 * DownloadRequest points to. /<ref>/<file>?access_token=<token> serves a file when the token was
 * issued for that ref: the app resources (.zip built from data/resources, .sha of that zip), an
 * item's package.zip, package files, media, documents and attachments; a learner's task evidence
 * is at /<scope host>/<ref><user id>/<evidence id>. /media-server/<file> serves thumbnails.
 * Text files named *.pdf.txt are served as PDFs of their lines, *.strings as UTF-16.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubserver.Req.arr;
import static stubserver.Req.str;

final class Content {
    private Content() { }

    static void install() { StubServer.FAMILIES.put("content", Content::handle); }

    static void handle(Req r) throws Exception {
        Store st = StubServer.store;
        Path content = st.data.resolve("content");
        String[] s = r.segments();
        if (s.length == 2 && s[0].equals("media-server")) {
            serve(r, find(content.resolve("media"), s[1]));
            return;
        }
        String ref = st.contentTokens.get(r.q.getOrDefault("access_token", ""));
        if (ref == null || s.length < 2) {
            r.text(403, "application/xml", "<Error><Code>AccessDenied</Code></Error>");
        } else if (s[0].equals(ref)) {
            String name = r.path.substring(ref.length() + 2);
            JsonObject item = st.items.get(ref);
            if (item == null) resources(r, st, name);
            else if (name.equals("package.zip") && item.has("x-package")) r.send(200, "application/zip", zip(files(content.resolve(str(item, "x-package")))));
            else if (name.startsWith(".orbit/bridge/")) serve(r, find(content.resolve("bridge"), name));
            else if (item.has("x-package")) serve(r, find(content.resolve(str(item, "x-package")), name));
            else if (name.equals(str(item, "LaunchPath")) || name.equals(str(item, "OriginalFilename"))) serve(r, find(content, str(item, "x-src")));
            else {
                for (JsonElement a : arr(item, "x-attachments"))
                    if (str(a.getAsJsonObject(), "launchPath").equals(name)) {
                        serve(r, find(content, str(a.getAsJsonObject(), "src")));
                        return;
                    }
                r.fail(404, "NoSuchKey");
            }
        } else if (s.length == 3 && s[0].equals(str(st.scope(), "host")) && s[1].startsWith(ref)) {
            // task evidence: /<scope host>/<task id><user id>/<evidence id>
            JsonObject u = st.user(s[1].substring(ref.length()));
            if (u != null) for (JsonElement e : Store.task(u, ref).getAsJsonArray("evidence"))
                if (str(e.getAsJsonObject(), "launchPath").equals(s[2])) {
                    serve(r, find(content, str(e.getAsJsonObject(), "file")));
                    return;
                }
            r.fail(404, "NoSuchKey");
        } else {
            r.text(403, "application/xml", "<Error><Code>AccessDenied</Code></Error>");
        }
    }

    /** <lang>-<scope>-resources.zip: data/resources/en overlaid by data/resources/<lang>, with bridge.zip; .sha: its SHA-1. */
    private static void resources(Req r, Store st, String name) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([a-z]+)-.+-resources\\.(zip|sha)").matcher(name);
        Path dir = m.matches() ? st.data.resolve("resources/" + m.group(1)) : null;
        if (dir == null || !Files.isDirectory(dir)) {
            r.fail(404, "NoSuchKey");
            return;
        }
        Map<String, byte[]> entries = files(st.data.resolve("resources/en"));
        entries.putAll(files(dir));
        entries.put("bridge.zip", zip(files(st.data.resolve("content/bridge"))));
        byte[] zip = zip(entries);
        if (m.group(2).equals("zip")) r.send(200, "application/zip", zip);
        else r.text(200, "text/plain", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)));
    }

    /** A file under dir by its served name (x.pdf may come from x.pdf.txt), or null when not there. */
    static Path find(Path dir, String name) {
        Path f = dir.resolve(name).normalize();
        if (!f.startsWith(dir.normalize())) return null;
        if (!Files.isRegularFile(f) && name.endsWith(".pdf")) f = Path.of(f + ".txt");
        return Files.isRegularFile(f) ? f : null;
    }

    static void serve(Req r, Path f) throws IOException {
        if (f == null) {
            r.fail(404, "NoSuchKey");
            return;
        }
        String n = served(f.getFileName().toString()), ext = n.substring(n.lastIndexOf('.') + 1);
        String type = Map.of("html", "text/html", "pdf", "application/pdf", "mp4", "video/mp4", "mp3", "audio/mpeg", "png", "image/png",
                "jpg", "image/jpeg", "json", "application/json", "xml", "application/xml", "txt", "text/plain", "js", "text/javascript")
                .getOrDefault(ext, "application/octet-stream");
        r.send(200, type, load(f));
    }

    static String served(String name) { return name.endsWith(".pdf.txt") ? name.substring(0, name.length() - 4) : name; }

    static byte[] load(Path f) throws IOException {
        String n = f.getFileName().toString();
        if (n.endsWith(".pdf.txt")) return pdf(Files.readAllLines(f));
        if (n.endsWith(".strings")) return Files.readString(f).getBytes(StandardCharsets.UTF_16);
        return Files.readAllBytes(f);
    }

    /** Every file under dir by its served path. */
    static Map<String, byte[]> files(Path dir) throws IOException {
        Map<String, byte[]> m = new TreeMap<>();
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator)
                m.put(served(dir.relativize(f).toString().replace('\\', '/')), load(f));
        }
        return m;
    }

    /** A zip of the entries in name order with fixed times, so the same files give the same bytes. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (Map.Entry<String, byte[]> e : new TreeMap<>(entries).entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setTime(946684800000L);
                z.putNextEntry(ze);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }

    /** A one-page A4 PDF showing the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 18 TL 56 800 Td\n");
        for (String l : lines) text.append('(').append(l.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([\\\\()])", "\\\\$1")).append(") '\n");
        text.append("ET");
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"));
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
