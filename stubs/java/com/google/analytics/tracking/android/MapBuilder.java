// Stand-in for the Google Analytics SDK's MapBuilder: builds the fields of an analytics hit.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder
{
	private final Map<String, String> mFields = new LinkedHashMap<String, String>();

	private MapBuilder()
	{
	}

	public static MapBuilder createAppView()
	{
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		MapBuilder builder = new MapBuilder().set("&t", "event");
		builder.setIfNotNull("&ec", category);
		builder.setIfNotNull("&ea", action);
		builder.setIfNotNull("&el", label);
		if (value != null)
		{
			builder.set("&ev", value.toString());
		}
		return builder;
	}

	public MapBuilder set(String key, String value)
	{
		mFields.put(key, value);
		return this;
	}

	public Map<String, String> build()
	{
		return new LinkedHashMap<String, String>(mFields);
	}

	private void setIfNotNull(String key, String value)
	{
		if (value != null)
		{
			mFields.put(key, value);
		}
	}
}
