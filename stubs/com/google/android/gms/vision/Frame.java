package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Play services vision API, written for this project: an image (NV21/YV12
 * bytes, luminance plane first) with its metadata.
 */
public class Frame {

    private final Metadata metadata;
    private final ByteBuffer imageData;

    private Frame(Metadata metadata, ByteBuffer imageData) {
        this.metadata = metadata;
        this.imageData = imageData;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * The image buffer itself; its first width * height bytes are the luminance plane.
     */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public static class Builder {

        private final Metadata metadata = new Metadata();
        private ByteBuffer imageData;

        /**
         * Takes any format without a check; the Play services builder accepts only NV16, NV21 and
         * YV12 and throws IllegalArgumentException for any other.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            this.imageData = data;
            metadata.width = width;
            metadata.height = height;
            metadata.format = format;
            return this;
        }

        public Builder setId(int id) {
            metadata.id = id;
            return this;
        }

        public Builder setRotation(int rotation) {
            metadata.rotation = rotation;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            metadata.timestampMillis = timestampMillis;
            return this;
        }

        /**
         * Builds even when no image data was set; the Play services builder throws
         * IllegalStateException in that case.
         */
        public Frame build() {
            return new Frame(new Metadata(metadata), imageData);
        }
    }

    public static class Metadata {

        private int width;
        private int height;
        private int format;
        private int id;
        private int rotation;
        private long timestampMillis;

        Metadata() {
        }

        Metadata(Metadata other) {
            this.width = other.width;
            this.height = other.height;
            this.format = other.format;
            this.id = other.id;
            this.rotation = other.rotation;
            this.timestampMillis = other.timestampMillis;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFormat() {
            return format;
        }

        public int getId() {
            return id;
        }

        /**
         * In quarter turns (0..3).
         */
        public int getRotation() {
            return rotation;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }
    }
}
