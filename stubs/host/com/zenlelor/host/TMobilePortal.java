// Stand-in for the T-Mobile 3PG billing portal (http://billing.example/portal/client/), on 127.0.0.1. Each
// request must be signed: its sig is the MD5 of its query before "&sig=" and the game's salt, or the portal
// refuses it (403). It answers from its own ledger: the price and purchase URL of each item (price_iap.php, a
// line "price=<price>|<url>" each); the items owned, none until bought (validate/ answers "status=valid<i>",
// validate_iap/ "iid<i>=valid", a line for each owned item of the request); and a purchase, which answers
// Success and owns the item only when a test's own call has marked it paid, Failure otherwise.
package com.zenlelor.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TMobilePortal extends LoopbackServer {
	private final String salt;
	private final Map<String, String> prices = new HashMap<String, String>();
	private final Set<String> paid = new HashSet<String>();
	private final Set<String> owned = new HashSet<String>();

	public TMobilePortal(String salt) throws IOException {
		this.salt = salt;
		handle("/portal/client/price_iap.php", request -> signed(request, () -> prices(request)));
		handle("/portal/client/validate/", request -> signed(request, () -> validate(request, "status=valid%s")));
		handle("/portal/client/validate_iap/", request -> signed(request, () -> validate(request, "iid%s=valid")));
		handle("/portal/client/purchase.php", request -> signed(request, () -> purchase(request)));
	}

	public synchronized void setPrice(String iid, String price) {
		prices.put(iid, price);
	}

	/** For tests only: the subscriber pays for the item from now on. */
	public synchronized void markPaidForTest(String iid) {
		paid.add(iid);
	}

	/** The item is refunded: no longer owned. */
	public synchronized void refund(String iid) {
		owned.remove(iid);
	}

	public synchronized boolean owns(String iid) {
		return owned.contains(iid);
	}

	private interface Answer {
		String get();
	}

	private synchronized Response signed(Request request, Answer answer) {
		String query = request.query == null ? "" : request.query;
		int at = query.lastIndexOf("&sig=");
		if (at < 0 || !md5(query.substring(0, at) + salt).equals(query.substring(at + 5))) {
			return new Response(403, "Failure:bad signature");
		}
		return new Response(200, answer.get());
	}

	/** The items a request names (iid, iid1, ... or iid_mrc, iid_otp, iid_otp1, ...), in its order. */
	private static List<String> items(Request request) {
		List<String> items = new ArrayList<String>();
		for (Map.Entry<String, String> param : request.params.entrySet()) {
			if (param.getKey().startsWith("iid")) {
				items.add(param.getValue());
			}
		}
		return items;
	}

	private String prices(Request request) {
		StringBuilder answer = new StringBuilder();
		for (String iid : items(request)) {
			if (!prices.containsKey(iid)) {
				return "Failure:unknown item " + iid;
			}
			answer.append("price=").append(prices.get(iid)).append('|').append(url("/portal/client/purchase.php"))
					.append('\n');
		}
		return answer.toString();
	}

	/** A line in the format for each owned item of the request, its index (none for the first) in place. */
	private String validate(Request request, String format) {
		StringBuilder answer = new StringBuilder();
		List<String> items = items(request);
		for (int i = 0; i < items.size(); i++) {
			if (owned.contains(items.get(i))) {
				answer.append(String.format(format, i > 0 ? String.valueOf(i) : "")).append('\n');
			}
		}
		return answer.length() > 0 ? answer.toString() : "none\n";
	}

	private String purchase(Request request) {
		String iid = request.params.get("iid");
		if (!paid.contains(iid)) {
			return "Failure:Payment declined";
		}
		owned.add(iid);
		return "Success";
	}
}
