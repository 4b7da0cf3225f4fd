// Stand-in for the Unite WebShop servers (ShopManifest, ProcOffer, RequestWallet and the WebShop page). Each
// request must carry the MD5 signature of its values and the shop's salt, or it is refused (403). Answers come
// from a ledger per device (ext_user_id): the non-consumables it owns, its pending tokens and consumables (each
// acknowledged at /ShopAck), the purchase receipts it sent and its token balance.
package com.zenlelor.host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebShopService {

	public static class Ledger {
		public final Set<Integer> nonConsumables = new TreeSet<Integer>();
		/** Pending tokens: receipt to item id; each credits its amount once acknowledged. */
		public final Map<String, Integer> pendingTokens = new LinkedHashMap<String, Integer>();
		final Map<String, Integer> tokenAmounts = new HashMap<String, Integer>();
		/** Pending consumables: receipt to item id. */
		public final Map<String, Integer> pendingConsumables = new LinkedHashMap<String, Integer>();
		public final Set<String> receipts = new HashSet<String>();
		public int balance;
		boolean tokensGiven;

		public void pendingToken(int itemId, String receipt, int amount) {
			pendingTokens.put(receipt, itemId);
			tokenAmounts.put(receipt, amount);
		}
	}

	private final UniteServer server;
	private final String salt;
	private final int walletId;
	private final String initOffer;
	private final String decrementOffer;
	private final Map<String, Ledger> ledgers = new HashMap<String, Ledger>();

	public WebShopService(UniteServer server, String salt, int walletId, String initOffer, String decrementOffer) {
		this.server = server;
		this.salt = salt;
		this.walletId = walletId;
		this.initOffer = initOffer;
		this.decrementOffer = decrementOffer;
		server.handle("/ShopManifest", request -> signed(request, () -> manifest(ledger(request))));
		server.handle("/ShopAck", request -> signed(request, () -> acknowledge(ledger(request), request.params)));
		server.handle("/ProcOffer", request -> signed(request, () -> offer(ledger(request), request.params)));
		server.handle("/RequestWallet", request -> signed(request, () -> wallet(ledger(request), true)));
		server.handle("/WebShop", request -> {
			UniteServer.Response refused = refusal(request);
			return refused != null ? refused : new UniteServer.Response(200, "<html><body><h1>Shop</h1>"
					+ "<button onclick=\"Android.purchaseCarrier()\">Buy</button>"
					+ "<button onclick=\"Android.closeWebView()\">Close</button></body></html>");
		});
	}

	public synchronized Ledger ledger(String device) {
		return ledgers.computeIfAbsent(device, d -> new Ledger());
	}

	private interface Answer {
		JSONObject get() throws JSONException;
	}

	private UniteServer.Response signed(UniteServer.Request request, Answer answer) throws JSONException {
		UniteServer.Response refused = refusal(request);
		if (refused != null) {
			return refused;
		}
		synchronized (this) {
			return new UniteServer.Response(200, answer.get().toString());
		}
	}

	/** A 403 for a request whose signature is not the MD5 of its values and the salt; null for a signed one. */
	private UniteServer.Response refusal(UniteServer.Request request) {
		String query = request.query == null ? "" : request.query;
		int at = query.lastIndexOf("&sig=");
		if (at >= 0) {
			StringBuilder values = new StringBuilder();
			for (String pair : query.substring(0, at).split("&")) {
				values.append(pair.substring(pair.indexOf('=') + 1));
			}
			if (LoopbackServer.md5(values + salt).equals(query.substring(at + 5))) {
				return null;
			}
		}
		return new UniteServer.Response(403, "{\"result\":false}");
	}

	private Ledger ledger(UniteServer.Request request) {
		return ledger(request.params.get("ext_user_id"));
	}

	private JSONObject manifest(Ledger ledger) throws JSONException {
		JSONObject status = new JSONObject();
		JSONArray owned = new JSONArray();
		for (int item : ledger.nonConsumables) {
			owned.put(new JSONObject().put("item_id", item));
		}
		status.put("NCN", new JSONObject().put("items", owned));
		if (!ledger.pendingTokens.isEmpty()) {
			status.put("UTOK", pending(ledger.pendingTokens));
		}
		if (!ledger.pendingConsumables.isEmpty()) {
			status.put("UCON", pending(ledger.pendingConsumables));
		}
		return new JSONObject().put("result", true).put("status_message", status);
	}

	private JSONObject pending(Map<String, Integer> items) throws JSONException {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Integer> item : items.entrySet()) {
			list.put(new JSONObject().put("item_id", item.getValue()).put("receipt", item.getKey()));
		}
		return new JSONObject().put("url", server.url("/ShopAck")).put("items", list);
	}

	private JSONObject acknowledge(Ledger ledger, Map<String, String> params) throws JSONException {
		String receipt = params.get("receipt");
		boolean known = ledger.pendingConsumables.remove(receipt) != null;
		if (ledger.pendingTokens.remove(receipt) != null) {
			ledger.balance += ledger.tokenAmounts.remove(receipt);
			known = true;
		}
		return new JSONObject().put("result", known);
	}

	private JSONObject offer(Ledger ledger, Map<String, String> params) throws JSONException {
		String offer = params.get("offer_id");
		if (offer == null) {
			boolean duplicate = !ledger.receipts.add(params.get("receipt"));
			return new JSONObject().put("result", true).put("duplicate", duplicate);
		}
		int amount = Integer.parseInt(params.get("amount"));
		if (offer.equals(initOffer)) {
			boolean first = !ledger.tokensGiven;
			if (first) {
				ledger.balance += amount;
				ledger.tokensGiven = true;
			}
			return new JSONObject().put("result", first);
		}
		if (offer.equals(decrementOffer)) {
			boolean enough = ledger.balance >= amount;
			if (enough) {
				ledger.balance -= amount;
			}
			return wallet(ledger, enough);
		}
		return new JSONObject().put("result", false);
	}

	private JSONObject wallet(Ledger ledger, boolean result) throws JSONException {
		return new JSONObject().put("result", result).put("balance",
				new JSONObject().put(String.valueOf(walletId), ledger.balance));
	}
}
