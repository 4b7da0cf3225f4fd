// Stand-in for the Unite LiveTuning endpoint (SDR[LiveTuning]) and its content server. It holds a content version,
// SQL statements, loose files and packs of files; to an update check (the files the client holds, with their CRCs,
// and its content version) it answers the commands that bring the client to that content: SQL when the versions
// differ, COPY (source URL, CRC, size, overwrite, unzip) for each file the client lacks or holds with another CRC,
// DEL for each file it holds that the content no longer has, and each pack with a file to copy. The files are
// served under /content/. A test may have the checks answered with a server error, or the files held back until
// it releases them.
package com.zenlelor.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTuningService {
	private static class Pack {
		int version;
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	}

	private final UniteServer server;
	private String version = "1";
	private final List<String> sql = new ArrayList<String>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final Map<String, Pack> packs = new LinkedHashMap<String, Pack>();
	private final Set<String> zips = new HashSet<String>();
	private final Set<String> corrupted = new HashSet<String>();
	private volatile boolean checksFail;
	private volatile CountDownLatch downloads = new CountDownLatch(0);

	public LiveTuningService(UniteServer server) {
		this.server = server;
		server.handle("/LiveTuning", request -> checksFail ? new UniteServer.Response(500, "<html>Server error</html>")
				: new UniteServer.Response(200, answer(request.params).toString()));
		server.handle("/content/", request -> {
			downloads.await(30, TimeUnit.SECONDS);
			String path = request.path.substring("/content/".length());
			byte[] data = content(path);
			if (data == null) {
				return new UniteServer.Response(404, "no such file");
			}
			if (corrupted.contains(path)) {
				data = data.clone();
				data[0] ^= 0x55;
			}
			return new UniteServer.Response(200, data, "application/octet-stream");
		});
	}

	public synchronized void setVersion(String version) {
		this.version = version;
	}

	public synchronized void addSql(String statement) {
		sql.add(statement);
	}

	/** Puts a loose file (pack null) or, with unzip, a zip to unpack beside it. */
	public synchronized void putFile(String path, byte[] data, boolean unzip) {
		files.put(path, data);
		if (unzip) {
			zips.add(path);
		}
	}

	public synchronized void putPackFile(String pack, int version, String path, byte[] data, boolean unzip) {
		Pack target = packs.computeIfAbsent(pack, name -> new Pack());
		target.version = version;
		target.files.put(path, data);
		if (unzip) {
			zips.add(path);
		}
	}

	/** From now on the file is served with other bytes than the CRC the update lists. */
	public synchronized void corrupt(String path) {
		corrupted.add(path);
	}

	/** The files are served once releaseDownloads is called. */
	public void holdDownloads() {
		downloads = new CountDownLatch(1);
	}

	public void releaseDownloads() {
		downloads.countDown();
	}

	/** From now on an update check is answered with a server error page. */
	public void failChecks() {
		checksFail = true;
	}

	private synchronized byte[] content(String path) {
		if (files.containsKey(path)) {
			return files.get(path);
		}
		for (Pack pack : packs.values()) {
			if (pack.files.containsKey(path)) {
				return pack.files.get(path);
			}
		}
		return null;
	}

	private synchronized JSONObject answer(Map<String, String> params) throws JSONException {
		Map<String, Long> held = new HashMap<String, Long>();
		JSONArray list = new JSONArray(params.get("json"));
		for (int i = 0; i < list.length(); i++) {
			held.put(list.getJSONObject(i).getString("file"), Long.parseLong(list.getJSONObject(i).getString("crc")));
		}
		JSONArray commands = new JSONArray();
		if (!version.equals(params.get("appver"))) {
			for (String statement : sql) {
				commands.put(new JSONObject().put("command", "SQL").put("body", statement));
			}
		}
		copies(files, held, commands);
		for (String path : held.keySet()) {
			if (content(path) == null) {
				commands.put(new JSONObject().put("command", "DEL").put("dest", path));
			}
		}
		JSONArray packList = new JSONArray();
		for (Map.Entry<String, Pack> pack : packs.entrySet()) {
			JSONArray packCommands = new JSONArray();
			copies(pack.getValue().files, held, packCommands);
			if (packCommands.length() > 0) {
				packList.put(new JSONObject().put("name", pack.getKey())
						.put("version", String.valueOf(pack.getValue().version)).put("file", packCommands));
			}
		}
		return new JSONObject().put("update",
				new JSONObject().put("appver", version).put("file", commands).put("pack", packList));
	}

	private void copies(Map<String, byte[]> content, Map<String, Long> held, JSONArray commands) throws JSONException {
		for (Map.Entry<String, byte[]> file : content.entrySet()) {
			CRC32 crc = new CRC32();
			crc.update(file.getValue());
			Long heldCrc = held.get(file.getKey());
			if (heldCrc == null || heldCrc != crc.getValue()) {
				commands.put(new JSONObject().put("command", "COPY").put("dest", file.getKey())
						.put("source", server.url("/content/" + file.getKey())).put("crc", crc.getValue())
						.put("size", file.getValue().length).put("overwrite", heldCrc != null)
						.put("unzip", zips.contains(file.getKey()) ? 1 : 0));
			}
		}
	}
}
