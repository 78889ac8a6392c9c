/*
 * Contract for loading and storing a profile, editing its keys, and exposing its schema and
 * properties.
 */
package net.nordedex;

import java.util.Properties;

import net.nordedex.schema.Schema;

public interface ProfileStoreInterface {
    void load();

    void setData(String key, String value);

    void deleteData(String key);

    String getData(String key);

    Schema getSchema();

    void store();

    Properties getAllProperties();
}
