// Stand-in for Google Drive, a server that can't be had here: a small in-memory replacement of the
// Drive v2 REST calls that MaxMonKML makes, an HTTP server on 127.0.0.1 with a port of its own.
package com.quarolin.max.kml;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

	private static final Pattern FIELD = Pattern.compile("(title|mimeType)\\s*=\\s*'([^']*)'");
	private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
	private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)'\\s+in\\s+parents");
	private static final Pattern MODIFIED_BEFORE = Pattern.compile("modifiedDate\\s*<\\s*'([^']*)'");
	private static final Pattern PERMISSIONS = Pattern.compile("POST /drive/v2/files/([^/]+)/permissions");
	private static final Pattern CHILDREN = Pattern.compile("GET /drive/v2/files/([^/]+)/children");
	private static final Pattern FILE = Pattern.compile("DELETE /drive/v2/files/([^/]+)");
	private static final int PAGE_SIZE = 100;

	/** The files by id, in the order they were made: each is its Drive metadata. */
	public final Map<String, JsonObject> files = new LinkedHashMap<>();
	/** The bytes of each file that has any. */
	public final Map<String, byte[]> contents = new HashMap<>();
	private final Map<String, JsonObject> mUploads = new HashMap<>();
	private final HttpServer mServer;
	private final String mBase;
	private int mLastNumber = 0;

	public DriveServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String rootUrl() {
		return mBase;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Stores a file with a new id; one given no parent goes into the root. */
	public synchronized JsonObject put(JsonObject meta, byte[] bytes) {
		String id = "f" + ++mLastNumber;
		meta.addProperty("id", id);
		if (!meta.has("parents") || meta.getAsJsonArray("parents").size() == 0) {
			JsonObject root = new JsonObject();
			root.addProperty("id", "root");
			meta.add("parents", new JsonArray());
			meta.getAsJsonArray("parents").add(root);
		}
		if (!meta.has("modifiedDate")) {
			meta.addProperty("modifiedDate", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
		}
		String link = mBase + "file/" + id;
		meta.addProperty("alternateLink", link + "/view");
		meta.addProperty("webContentLink", link + "?export=download");
		meta.addProperty("downloadUrl", link + "?alt=media");
		files.put(id, meta);
		if (bytes != null) {
			contents.put(id, bytes);
		}
		return meta;
	}

	public synchronized List<String> parentIds(JsonObject file) {
		List<String> ids = new ArrayList<>();
		file.getAsJsonArray("parents").forEach(p -> ids.add(p.getAsJsonObject().get("id").getAsString()));
		return ids;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = new HashMap<>();
			String rawQuery = ex.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any Authorization header that begins with "Bearer " counts as signed in and the
			// token itself is never checked in this stub, whereas Drive rejects a token it did not
			// issue.
			boolean signedIn = auth != null && auth.startsWith("Bearer ");
			if (path.startsWith("/file/")) {
				// The /view link hands back the raw bytes here, whereas Drive's alternateLink
				// opens Drive's web viewer page.
				serveContent(ex, path.split("/")[2], signedIn);
				return;
			}
			if (!signedIn) {
				error(ex, 401, "Login Required");
				return;
			}
			String route = ex.getRequestMethod() + " " + path;
			Matcher m;
			if (route.equals("GET /drive/v2/files")) {
				// Every match comes back in one response with no nextPageToken, whereas Drive
				// pages files.list results.
				JsonArray items = new JsonArray();
				for (JsonObject file : files.values()) {
					if (matches(file, params.get("q"))) {
						items.add(file);
					}
				}
				JsonObject list = new JsonObject();
				list.add("items", items);
				send(ex, 200, list);
			} else if (route.equals("POST /drive/v2/files")) {
				JsonObject meta = readJson(ex);
				meta.remove("modifiedDate");
				send(ex, 200, put(meta, null));
			} else if (route.equals("POST /upload/drive/v2/files") && "resumable".equals(params.get("uploadType"))) {
				String uploadId = "u" + ++mLastNumber;
				mUploads.put(uploadId, readJson(ex));
				ex.getResponseHeaders().set("Location", mBase + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
				ex.sendResponseHeaders(200, -1);
			} else if (route.equals("PUT /upload/drive/v2/files") && mUploads.containsKey(params.get("upload_id"))) {
				JsonObject meta = mUploads.remove(params.get("upload_id"));
				meta.remove("modifiedDate");
				send(ex, 200, put(meta, readBody(ex)));
			} else if ((m = PERMISSIONS.matcher(route)).matches() && files.containsKey(m.group(1))) {
				JsonObject file = files.get(m.group(1));
				JsonObject permission = readJson(ex);
				permission.addProperty("id", "p" + ++mLastNumber);
				if (!file.has("permissions")) {
					file.add("permissions", new JsonArray());
				}
				file.getAsJsonArray("permissions").add(permission);
				send(ex, 200, permission);
			} else if ((m = CHILDREN.matcher(route)).matches()) {
				listChildren(ex, m.group(1), params);
			} else if ((m = FILE.matcher(route)).matches() && files.containsKey(m.group(1))) {
				files.remove(m.group(1));
				contents.remove(m.group(1));
				ex.sendResponseHeaders(204, -1);
			} else {
				error(ex, 404, "Not Found: " + route);
			}
		} catch (RuntimeException e) {
			error(ex, 400, "Invalid Value: " + e.getMessage());
		} finally {
			ex.close();
		}
	}

	/** Whether a file matches a query of clauses joined by " and ". */
	private boolean matches(JsonObject file, String q) {
		if (q == null) {
			return true;
		}
		// Only equality on title or mimeType, trashed, and 'in parents' clauses joined by "and"
		// are understood; any other clause, such as one using or or contains, throws and is
		// answered 400, although Drive's query language accepts them.
		for (String clause : q.trim().split("\\s+and\\s+")) {
			Matcher m;
			if ((m = FIELD.matcher(clause)).matches()) {
				if (!file.has(m.group(1)) || !file.get(m.group(1)).getAsString().equals(m.group(2))) {
					return false;
				}
			} else if ((m = TRASHED.matcher(clause)).matches()) {
				// Nothing here is ever trashed.
				if (Boolean.parseBoolean(m.group(1))) {
					return false;
				}
			} else if ((m = IN_PARENTS.matcher(clause)).matches()) {
				if (!parentIds(file).contains(m.group(1))) {
					return false;
				}
			} else {
				throw new IllegalArgumentException(clause);
			}
		}
		return true;
	}

	/** Pages of children; a page token is the number of the last child given, so it stays valid. */
	private void listChildren(HttpExchange ex, String folderId, Map<String, String> params) throws IOException {
		Instant before = Instant.MAX;
		String q = params.get("q");
		if (q != null) {
			// Only a single modifiedDate < clause is accepted for children here; any other query
			// is answered 400, whereas Drive's children list takes the general search syntax.
			Matcher m = MODIFIED_BEFORE.matcher(q.trim());
			if (!m.matches()) {
				throw new IllegalArgumentException(q);
			}
			before = Instant.parse(m.group(1));
		}
		long after = params.containsKey("pageToken") ? Long.parseLong(params.get("pageToken")) : 0;
		JsonArray items = new JsonArray();
		JsonObject list = new JsonObject();
		for (JsonObject file : files.values()) {
			long number = Long.parseLong(file.get("id").getAsString().substring(1));
			if (number > after && parentIds(file).contains(folderId)
					&& Instant.parse(file.get("modifiedDate").getAsString()).isBefore(before)) {
				if (items.size() == PAGE_SIZE) {
					list.addProperty("nextPageToken", Long.toString(after));
					break;
				}
				JsonObject child = new JsonObject();
				child.addProperty("id", file.get("id").getAsString());
				items.add(child);
				after = number;
			}
		}
		list.add("items", items);
		send(ex, 200, list);
	}

	/** The file's links: bytes for a signed-in request, or for anyone where it or a parent is public. */
	private void serveContent(HttpExchange ex, String id, boolean signedIn) throws IOException {
		JsonObject file = files.get(id);
		if (file == null || !contents.containsKey(id)) {
			error(ex, 404, "File not found: " + id);
		} else if (!signedIn && !isPublic(file) && parentIds(file).stream().noneMatch(p -> isPublic(files.get(p)))) {
			error(ex, 403, "The file is not shared");
		} else {
			ex.getResponseHeaders().set("Content-Type", file.get("mimeType").getAsString());
			ex.sendResponseHeaders(200, contents.get(id).length);
			ex.getResponseBody().write(contents.get(id));
		}
	}

	private static boolean isPublic(JsonObject file) {
		if (file == null || !file.has("permissions")) {
			return false;
		}
		for (var permission : file.getAsJsonArray("permissions")) {
			if ("anyone".equals(permission.getAsJsonObject().get("type").getAsString())) {
				return true;
			}
		}
		return false;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static JsonObject readJson(HttpExchange ex) throws IOException {
		return JsonParser.parseString(new String(readBody(ex), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Drive's error form. */
	private static void error(HttpExchange ex, int code, String message) throws IOException {
		JsonObject detail = new JsonObject();
		detail.addProperty("domain", "global");
		detail.addProperty("message", message);
		JsonObject error = new JsonObject();
		error.add("errors", new JsonArray());
		error.getAsJsonArray("errors").add(detail);
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		send(ex, code, body);
	}
}
