/*
 * Mutable string pair with getters and setters; the two-argument constructor sets both values,
 * while the no-argument one leaves them null.
 */
package com.garnelor.breakdownservice.model;

public class KeyValue {
    private String Key;
    private String Value;

    public KeyValue(String key, String value) {
        this.Key = key;
        this.Value = value;
    }


    public String getKey() {
        return Key;
    }

    public String getValue() {
        return Value;
    }

    public void setKey(String key) {
        this.Key = key;
    }

    public void setValue(String value) {
        this.Value = value;
    }

    public KeyValue() {
        super();
    }
}
