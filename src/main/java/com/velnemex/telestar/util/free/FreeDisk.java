package com.velnemex.telestar.util.free;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeDisk {
    
    int id;
    String label;
    String mountPoint;
    long freeSize;
    long totalSize;
    
    /**
     * Sizes are read as long. A parse error leaves the remaining fields at 0 or null.
     */
    FreeDisk(JSONObject json) {
		try {
			this.id = json.getInt("id");
			this.label = json.getString("label");
			this.mountPoint = json.getString("mount_point");
			this.freeSize = json.getLong("free_size");
			this.totalSize = json.getLong("total_size");
		}
		catch (JSONException je) {
			je.printStackTrace();
		}
    }
}
