// The stand-in backend's upload hosts: Qiniu (token service, form upload, and block upload with
// mkblk, bput and mkfile) and UpYun (form upload with policy and signature). What they store
// lands in StubServer.files, so it is served back at files/KEY.
package com.valvivo.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Answers Qiniu and UpYun upload requests in memory: Qiniu form uploads, the Qiniu mkblk, bput and
 * mkfile chunk sequence, and UpYun form uploads. Each finished upload stores its bytes in the
 * server's files map, and chunks wait in the blocks map between mkblk and mkfile.
 */
public class ObjectStores {
    public static final String QINIU_BUCKET = "kindergaten-video";
    /** UpYun buckets and their form secrets. */
    public final Map<String, String> upyunBuckets = new ConcurrentHashMap<>(Map.of("kindergaten-img", "upyun-form-secret"));
    private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();
    private final StubServer s;
    private int nextCtx = 1;

    ObjectStores(StubServer s) {
        this.s = s;
        s.raw("qiniu/token", ex -> StubServer.send(ex, 200, "text/plain", token().getBytes(StandardCharsets.UTF_8)));
        s.raw("", this::qiniuForm);
        s.raw("mkblk/", this::mkblk);
        s.raw("bput/", this::bput);
        s.raw("mkfile/", this::mkfile);
        s.raw("upyun/", this::upyunForm);
    }

    /** An upload token as the Qiniu SDK reads it: access key, signature and the url-safe base64 policy. */
    public static String token() {
        String policy = "{\"scope\":\"" + QINIU_BUCKET + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // The signature part is fixed here, unlike Qiniu, which signs the encoded policy with an
        // HMAC-SHA1 of the secret key.
        return "stand-in-ak:c2lnbmF0dXJl:" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean validToken(String token) {
        // Only the access-key prefix is checked, so the signature and the policy deadline are
        // ignored, whereas Qiniu rejects a bad signature or an expired token.
        return token != null && token.startsWith("stand-in-ak:");
    }

    private static byte[] json(Object... kv) {
        return new com.google.gson.Gson().toJson(Kindergarten.rec(kv)).getBytes(StandardCharsets.UTF_8);
    }

    private static void qiniuReply(HttpExchange ex, int status, Object... kv) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", "stand-in-" + System.nanoTime());
        StubServer.send(ex, status, "application/json", json(kv));
    }

    private void qiniuForm(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            StubServer.send(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, StubServer.Upload> files = new LinkedHashMap<>();
        StubServer.parseMultipart(StubServer.readAll(ex.getRequestBody()), type.substring(type.indexOf("boundary=") + 9),
                form, files);
        if (!validToken(form.get("token"))) {
            qiniuReply(ex, 401, "error", "bad token");
            return;
        }
        byte[] bytes = files.get("file").bytes;
        s.files.put(form.get("key"), bytes);
        // The hash here is a hex CRC32 of the bytes, not the SHA-1-based etag that Qiniu returns.
        qiniuReply(ex, 200, "key", form.get("key"), "hash", Long.toHexString(crc(bytes)));
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !validToken(auth.replaceFirst("^UpToken ", ""))) {
            qiniuReply(ex, 401, "error", "bad token");
            return false;
        }
        return true;
    }

    /**
     * Writes a chunk at the offset that ctx ("block:offset") names, so that a resumed upload that
     * sends a chunk again overwrites it, and answers the block's new ctx.
     */
    private void chunk(HttpExchange ex, String ctx) throws IOException {
        byte[] bytes = StubServer.readAll(ex.getRequestBody());
        if (s.throttle > 0) {
            try {
                Thread.sleep(100); // a slow link, so that an upload can be paused halfway
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String block = ctx.substring(0, ctx.indexOf(':'));
        int offset = Integer.parseInt(ctx.substring(ctx.indexOf(':') + 1));
        byte[] data = blocks.getOrDefault(block, new byte[0]);
        byte[] next = java.util.Arrays.copyOf(data, offset + bytes.length);
        System.arraycopy(bytes, 0, next, offset, bytes.length);
        blocks.put(block, next);
        qiniuReply(ex, 200, "ctx", block + ":" + next.length, "checksum", "", "crc32", crc(bytes), "offset", next.length,
                "host", s.url().replaceAll("/$", ""));
    }

    private void mkblk(HttpExchange ex) throws IOException {
        if (authorized(ex)) {
            String block;
            synchronized (this) {
                block = "blk" + nextCtx++;
            }
            chunk(ex, block + ":0");
        }
    }

    private void bput(HttpExchange ex) throws IOException {
        if (authorized(ex)) {
            chunk(ex, ex.getRequestURI().getPath().split("/")[2]);
        }
    }

    private void mkfile(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        String[] parts = ex.getRequestURI().getPath().split("/");
        String key = null;
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].equals("key")) {
                key = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
            }
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (String ctx : new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split(",")) {
            byte[] block = blocks.get(ctx.substring(0, Math.max(0, ctx.indexOf(':'))));
            if (block == null) {
                qiniuReply(ex, 701, "error", "no such block " + ctx);
                return;
            }
            whole.write(block, 0, Integer.parseInt(ctx.substring(ctx.indexOf(':') + 1)));
        }
        byte[] bytes = whole.toByteArray();
        s.files.put(key, bytes);
        qiniuReply(ex, 200, "key", key, "hash", Long.toHexString(crc(bytes)));
    }

    /** UpYun form upload to upyun/BUCKET/: the policy names the bucket and the save key, signed with the bucket's secret. */
    private void upyunForm(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (s.throttle > 0) {
            try {
                Thread.sleep(1000); // a slow link, so that an upload can be paused halfway
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, StubServer.Upload> files = new LinkedHashMap<>();
        StubServer.parseMultipart(StubServer.readAll(ex.getRequestBody()), type.substring(type.indexOf("boundary=") + 9),
                form, files);
        String bucket = ex.getRequestURI().getPath().split("/")[2];
        String secret = upyunBuckets.get(bucket);
        String policy = form.get("policy");
        if (secret == null) {
            StubServer.send(ex, 404, "application/json", json("code", 404, "message", "bucket not exist"));
            return;
        }
        // Only the signature is checked and the policy's expiration is ignored, unlike UpYun,
        // which refuses an expired policy.
        if (policy == null || !md5(policy + "&" + secret).equals(form.get("signature"))) {
            StubServer.send(ex, 401, "application/json", json("code", 401, "message", "signature error"));
            return;
        }
        String saveKey = com.google.gson.JsonParser.parseString(new String(Base64.getDecoder().decode(policy),
                StandardCharsets.UTF_8)).getAsJsonObject().get("save-key").getAsString();
        StubServer.Upload file = files.get("file");
        java.time.LocalDate today = java.time.LocalDate.now();
        String name = file.filename;
        saveKey = saveKey.replace("{year}", "" + today.getYear()).replace("{mon}", String.format("%02d", today.getMonthValue()))
                .replace("{day}", String.format("%02d", today.getDayOfMonth())).replace("{filemd5}", md5bytes(file.bytes))
                .replace("{.suffix}", name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        s.files.put(bucket + saveKey, file.bytes);
        StubServer.send(ex, 200, "application/json", json("code", 200, "message", "ok", "url", saveKey));
    }

    static String md5bytes(byte[] bytes) {
        return md5(new String(bytes, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
    }

    static String md5(String s) {
        return md5(s, StandardCharsets.UTF_8);
    }

    private static String md5(String s, java.nio.charset.Charset charset) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(charset))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
