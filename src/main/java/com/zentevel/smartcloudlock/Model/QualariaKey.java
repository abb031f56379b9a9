/*
 * Base key record for the lock: index, type code, property and user-given name. It is
 * Serializable, so lists of keys can travel as Intent and broadcast extras.
 */
package com.zentevel.smartcloudlock.Model;

import java.io.Serializable;

public class QualariaKey implements Serializable {

    private int keyIndex;
    private int keyType;
    private int keyProperty;
    /**
     * Defaults to "", which the key list treats as no name and replaces with a label built from
     * type and index.
     */
    private String keyName = "";

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getKeyProperty() {
        return keyProperty;
    }

    public void setKeyProperty(int keyProperty) {
        this.keyProperty = keyProperty;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
}
