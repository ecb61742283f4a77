/*
 * Stand-in for Google Play services, which cannot be had here: only the members the app calls.
 */
package com.google.android.gms.fitness.data;

/**
 * Where a data set comes from: the app, the data type and the stream.
 */
public class DataSource {
    public static final int TYPE_RAW = 0;

    private final DataType dataType;
    private final String streamName;

    private DataSource(Builder builder) {
        dataType = builder.dataType;
        streamName = builder.streamName;
    }

    @Override
    public String toString() {
        return dataType + " (" + streamName + ")";
    }

    public static class Builder {
        private DataType dataType;
        private String streamName;

        public Builder setAppPackageName(String packageName) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public DataSource build() {
            return new DataSource(this);
        }
    }
}
