/*
 * Stand-in for Play services Vision's com.google.android.gms.vision.Frame, which no reachable
 * registry serves. It carries a still image or a camera preview frame to the detector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * An image for a detector: a bitmap, or image data of a given size and format (NV21, YV12...,
 * whose first width * height bytes are the luminance plane).
 */
public class Frame {

    private Bitmap bitmap;
    private ByteBuffer imageData;
    private final Metadata metadata = new Metadata();

    private Frame() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The luminance plane of image data; null for a bitmap frame. */
    public ByteBuffer getGrayscaleImageData() {
        // Play services Vision builds grayscale bytes from a bitmap frame here; this stub does
        // not.
        return imageData;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** Size and format of a frame. */
    public static class Metadata {
        private int width;
        private int height;
        private int format = -1;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFormat() {
            return format;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.imageData = null;
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            frame.metadata.format = -1;
            return this;
        }

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null) {
                throw new IllegalArgumentException("Null image data supplied.");
            }
            if (data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            frame.imageData = data;
            frame.bitmap = null;
            frame.metadata.width = width;
            frame.metadata.height = height;
            // Any format is accepted here, unlike Play services Vision, whose setImageData throws
            // IllegalArgumentException for a format other than NV16, NV21 or YV12.
            frame.metadata.format = format;
            return this;
        }

        public Frame build() {
            if (frame.bitmap == null && frame.imageData == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return frame;
        }
    }
}
