/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (Play services),
 * which no package registry serves here. EventBuilder gathers an event hit's fields into the
 * parameter map that Tracker.send takes, under the Measurement Protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> mParams = new HashMap<String, String>();

		public EventBuilder() {
			mParams.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			mParams.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mParams.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mParams.put("&el", label);
			return this;
		}

		public EventBuilder setCustomDimension(int index, String dimension) {
			mParams.put("&cd" + index, dimension);
			return this;
		}

		public EventBuilder setCustomMetric(int index, float metric) {
			mParams.put("&cm" + index, Float.toString(metric));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}
}
