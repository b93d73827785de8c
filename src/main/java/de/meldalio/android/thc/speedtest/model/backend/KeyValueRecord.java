package de.meldalio.android.thc.speedtest.model.backend;

import com.google.gson.annotations.SerializedName;

/**
 * Free name/value pair of the backend JSON, created only through Builder.
 */
public class KeyValueRecord {

    @SerializedName("nme")
    private String mName;

    @SerializedName("val")
    private String mValue;

    private KeyValueRecord(Builder builder) {
        mName = builder.mName;
        mValue = builder.mValue;
    }

    public static class Builder {

        private String mName;
        private String mValue;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setValue(String value) {
            mValue = value;
            return this;
        }

        public KeyValueRecord build() {
            return new KeyValueRecord(this);
        }
    }
}
