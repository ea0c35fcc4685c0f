/*
 * Holds one shared, mutable set of configuration values: an address, customer and configuration
 * ids, a source type, a filter switch, a sid list keyed by integer, a scenario list and detection
 * times per index. setType and setFilter turn input strings into an enum and a boolean. initValues
 * brings most fields back to their constructor defaults. The getters hand out the live collections
 * rather than copies.
 */
package com.midevik.synchroscreenlib.common;

import android.util.SparseArray;

import com.midevik.synchroscreenlib.utils.SSScenario;

import java.util.ArrayList;

public class ConfigurationData {

    /**
     * NONE is both the default and the result for any type string other than file or live.
     */
    public enum ConfigurationType {
        LIVE, FILE, NONE
    }

    private static ConfigurationData INSTANCE = null;
    private String url;
    private String customerId;
    private String configurationId;
    private ConfigurationType type;
    /**
     * Starts at 1 and is set back to 1 by initValues.
     */
    private int detectionCheckNb;
    private String listID;
    private boolean filter;
    /**
     * Null until setSidList is called; initValues empties it in place but does not replace it.
     */
    private SparseArray<String> sidList;
    private ArrayList<SSScenario> scenarioManager;
    private SparseArray<Double> detectionTimeList;

    public static ConfigurationData getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConfigurationData();
        }
        return INSTANCE;
    }

    private ConfigurationData() {
        detectionCheckNb = 1;
        url = null;
        customerId = null;
        configurationId = null;
        type = ConfigurationType.NONE;
        listID = null;
        sidList = null;
        scenarioManager = new ArrayList<SSScenario>();
        detectionTimeList = new SparseArray<Double>();
    }

    /**
     * The sid list is emptied in place, so holders of the old reference see it empty. The scenario
     * list and detection-time map are replaced by new instances, so references taken earlier keep
     * their old contents. The filter flag is not touched here.
     */
    public void initValues() {
        if (url != null) {
            url = null;
        }
        if (customerId != null) {
            customerId = null;
        }
        if (configurationId != null) {
            configurationId = null;
        }
        type = ConfigurationType.NONE;
        if (listID != null) {
            listID = null;
        }
        if (sidList != null && sidList.size() > 0) {
            sidList.clear();
        }
        if (scenarioManager != null && scenarioManager.size() > 0) {
            scenarioManager = new ArrayList<SSScenario>();
        }
        if (detectionTimeList != null && detectionTimeList.size() > 0) {
            detectionTimeList = new SparseArray<Double>();
        }
        detectionCheckNb = 1;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(String configurationId) {
        this.configurationId = configurationId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public ConfigurationType getType() {
        return type;
    }

    public void setType(String type)  {
        this.type = getEnumForType(type);
    }

    public String getListID() {
        return listID;
    }

    public void setListID(String listID) {
        this.listID = listID;
    }

    public boolean getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = getBooleanForFilter(filter);
    }

    public SparseArray<String> getSidList() {
        return sidList;
    }

    public void setSidList(SparseArray<String> sidList) {
        this.sidList= sidList;
    }

    /**
     * Matches without regard to letter case, so "FILE" or "Live" are accepted. Any other text
     * gives NONE, and a null argument makes compareToIgnoreCase throw NullPointerException.
     */
    private ConfigurationType getEnumForType(String type) {

        ConfigurationType typeEnum;

        if ("file".compareToIgnoreCase(type) == 0) {
            typeEnum = ConfigurationData.ConfigurationType.FILE;
        } else if ("live".compareToIgnoreCase(type) == 0) {
            typeEnum = ConfigurationData.ConfigurationType.LIVE;
        } else {
            typeEnum = ConfigurationData.ConfigurationType.NONE;
        }

        return typeEnum;
    }

    /**
     * Only the text true, in any letter case, gives true. "1", "yes" or an empty string give
     * false, and null throws NullPointerException.
     */
    private boolean getBooleanForFilter(String filter) {

        boolean filterBoolean = false;

        if ("true".compareToIgnoreCase(filter) == 0) {
            filterBoolean = true;
        }

        return filterBoolean;
    }

    /**
     * Reads and removes the entry, so each detection time can be taken only once. With {3: 12.5},
     * the first call for 3 returns 12.5 and the second returns -1.0, the same value returned for
     * any index never stored.
     */
    public double getDetectionTimeWithIndex(int index) {

        double detectionTime = -1.0d;

        if (detectionTimeList.get(index) != null) {
            detectionTime = detectionTimeList.get(index);

            detectionTimeList.delete(index);
        }

        return detectionTime;
    }

    public ArrayList<SSScenario> getScenarioManager() {
        return scenarioManager;
    }

    public void setScenarioManager(ArrayList<SSScenario> scenarioManager) {
        this.scenarioManager = scenarioManager;
    }

    public int getDetectionCheckNb() {
        return detectionCheckNb;
    }

    public void setDetectionCheckNb(int detectionCheckNb) {
        this.detectionCheckNb = detectionCheckNb;
    }

    public SparseArray<Double> getDetectionTimeList() {
        return detectionTimeList;
    }

    public void setDetectionTimeList(SparseArray<Double> detectionTimeList) {
        this.detectionTimeList = detectionTimeList;
    }
}
