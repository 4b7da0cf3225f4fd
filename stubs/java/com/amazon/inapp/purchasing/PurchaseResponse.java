// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing): the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, ALREADY_ENTITLED
	}

	private final String requestId;
	private final PurchaseRequestStatus status;

	PurchaseResponse(String requestId, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}
}
