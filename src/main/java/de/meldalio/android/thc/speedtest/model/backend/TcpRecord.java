/*
 * Holds one TCP measurement record whose fields Gson maps to short JSON keys, built through the
 * nested Builder. The Builder gathers values through chained setters and build() passes them to
 * the private constructor; the record itself has only getters.
 */
package de.meldalio.android.thc.speedtest.model.backend;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class TcpRecord {


    /**
     * Gson reads and writes this field under the key "dur"; the fields below follow the same
     * pattern with "err", "bst" and "spd".
     */
    @SerializedName("dur")
    private int mDuration;

    @SerializedName("err")
    private List<String> mErrorEvents;

    @SerializedName("bst")
    private List<Float> mBytesSent;

    @SerializedName("spd")
    private List<Float> mSpeed;

    private TcpRecord(int duration,
                      List<String> errorEvents,
                      List<Float> bytesSent,
                      List<Float> speed) {
        mDuration = duration;
        mErrorEvents = errorEvents;
        mBytesSent = bytesSent;
        mSpeed = speed;
    }


    public int getDuration() {
        return mDuration;
    }

    public List<String> getErrorEvents() {
        return mErrorEvents;
    }

    public List<Float> getBytesSent() {
        return mBytesSent;
    }

    public List<Float> getSpeed() {
        return mSpeed;
    }

    public static class Builder {


        /**
         * Duration, bytes sent and speed start at -1, so a record built without setting them
         * carries -1 rather than 0; error events have no default and stay null.
         */
        private int mDuration = -1;

        private List<String> mErrorEvents;

        /**
         * Collections.singletonList returns an immutable one-element list, so code that tries to
         * change these defaults gets an UnsupportedOperationException.
         */
        private List<Float> mBytesSent = Collections.singletonList(-1.0f);

        private List<Float> mSpeed = Collections.singletonList(-1.0f);

        public Builder() {
            // default
        }


        public Builder setDuration(int duration) {
            mDuration = duration;
            return this;
        }

        public Builder setErrorEvents(List<String> errorEvents) {
            mErrorEvents = errorEvents;
            return this;
        }

        public Builder setBytesSent(List<Float> bytesSent) {
            mBytesSent = bytesSent;
            return this;
        }

        public Builder setSpeed(List<Float> speed) {
            mSpeed = speed;
            return this;
        }


        public TcpRecord build() {

            // Lists are passed by reference, so later changes to a list given to a setter also
            // show in the built record.
            return new TcpRecord(mDuration, mErrorEvents, mBytesSent, mSpeed);
        }
    }
}
