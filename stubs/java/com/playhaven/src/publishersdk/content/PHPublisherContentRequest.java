// Stand-in for the PlayHaven Android SDK (com.playhaven.src): a network with no content to serve.
// A send answers the content delegate on the main thread: willGetContent, then didDismissContent with
// NoContentTriggered.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.src.common.PHAPIRequest;

import org.json.JSONObject;

/**
 * Unlike the real SDK, which fetches and shows server content, send and preload here only post
 * willGetContent and then didDismissContent with NoContentTriggered to the main thread, and the
 * failure and reward listeners are dropped.
 */
public class PHPublisherContentRequest extends PHAPIRequest {
	public enum PHDismissType {
		ContentUnitTriggered, CloseButtonTriggered, ApplicationTriggered, NoContentTriggered
	}

	public interface ContentDelegate {
		void requestSucceeded(PHAPIRequest request, JSONObject responseData);

		void requestFailed(PHAPIRequest request, Exception e);

		void willGetContent(PHPublisherContentRequest request);

		void willDisplayContent(PHPublisherContentRequest request, PHContent content);

		void didDisplayContent(PHPublisherContentRequest request, PHContent content);

		void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
	}

	public interface FailureDelegate {
	}

	public interface RewardDelegate {
	}

	public String placement;

	private ContentDelegate contentListener;

	public PHPublisherContentRequest(Activity activity, String placement) {
		this.placement = placement;
	}

	public void setOnContentListener(ContentDelegate listener) {
		contentListener = listener;
	}

	public void setOnFailureListener(FailureDelegate listener) {
	}

	public void setOnRewardListener(RewardDelegate listener) {
	}

	public void send() {
		final ContentDelegate target = contentListener;
		if (target == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				target.willGetContent(PHPublisherContentRequest.this);
				target.didDismissContent(PHPublisherContentRequest.this, PHDismissType.NoContentTriggered);
			}
		});
	}

	public void preload() {
		send();
	}
}
