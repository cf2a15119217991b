/*
 * Plain holder for one configuration entry, with public fields and no behaviour of its own.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One entry of Settings' list: the key it is stored and configured under, its type
 * (0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray), its default,
 * the converter method that a value passes through, the minimum it is raised to, whether the
 * config may set it and whether a stored value is kept over the default.
 */
public class Setting {
    public String key;
    public int type;
    public Object defaultValue;
    public String setterName;
    public Object minValue;
    public boolean skipConfig;
    public boolean keepStored;
}
