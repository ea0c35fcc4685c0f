/*
 * Holds one credit entry, a name, a role and a private md_id, read from either a JSON object or a
 * Dict.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.velnemex.util.Dict;
import com.velnemex.util.JSONObjectExtended;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

public class TVCredit implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "TVCredit";

	public String role;
	public String name;

	private int id;

	public static String ACTORS = "actors";
	public static String DIRECTORS = "directors";
	public static String COMPOSERS = "composers";
	public static String COMPANY = "company";
	public static String EDITORS = "editors";
	public static String SCREENWRITERS = "screenwriters";

	/**
	 * Delegates to the Dict constructor, so its failure handling applies.
	 */
	public static TVCredit createCredit(Dict dict) {
		return new TVCredit(dict);
	}

	/**
	 * Reads role with getString, whereas the Dict constructor reads it with optString.
	 */
	public TVCredit(JSONObject dict) {
		JSONObjectExtended ext = new JSONObjectExtended(dict);
		this.id = ext.getInt("md_id");
		this.name = ext.getString("name");
		this.role = ext.getString("role");
	}
	/**
	 * md_id and name are read first; if a read throws, the error is caught and the whole dict
	 * logged, leaving the later fields unset. role is read with optString, as an optional key.
	 */
	public TVCredit(Dict dict) {
		try {
			this.id = dict.getInt("md_id");
			this.name = dict.getString("name");
			this.role = dict.optString("role");
		} catch (IOException e) {
			Log.e(TAG,"::TVCredit:ERROR parsing: "+dict);
		}
	}

	public String toString() {
		return String.format("<TVCredit role=%s '%s'>", this.role, this.name);
	}
}
