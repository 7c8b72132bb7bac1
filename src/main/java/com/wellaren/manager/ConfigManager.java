/*
 * The constructor reads config.json from raw resources once and fills the public Config: both
 * colour strings, and the forums object with each key parsed as a long module id. Any failure,
 * such as a missing key, a non-numeric id or bad JSON, becomes an IllegalStateException.
 */
package com.wellaren.manager;

import android.content.Context;

import com.zzz.design.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/** The app config, read from res/raw/config.json. */
public class ConfigManager {
	public final Config config = new Config();

	public static class Config {
		public String PrimaryBgColor;
		public String ActionBarBgColor;
		/** Forum module id to forum address. */
		public final Map<Long, String> forums = new LinkedHashMap<Long, String>();
	}

	public ConfigManager(Context context) {
		try (InputStream in = context.getResources().openRawResource(R.raw.config)) {
			// The \\A delimiter matches only the start of input, so next() returns the whole file
			// as one token.
			JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			config.PrimaryBgColor = json.getString("PrimaryBgColor");
			config.ActionBarBgColor = json.getString("ActionBarBgColor");
			JSONObject forums = json.getJSONObject("forums");
			for (Iterator<String> ids = forums.keys(); ids.hasNext();) {
				String id = ids.next();
				config.forums.put(Long.valueOf(id), forums.getString(id));
			}
		} catch (Exception ex) {
			throw new IllegalStateException("config.json cannot be read", ex);
		}
	}
}
