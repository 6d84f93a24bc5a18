package com.tencent.turing;

/**
 * Screen metadata attached to a segment.
 */
public final class ScreenInfo extends JceStruct {

    public ScreenInfo() {
    }

    /**
     * SegmentSplitter stores 3, 12 or 0 here.
     */
    public int screenOrientation = 0;
    /**
     * Width of the screen, converted from pixels.
     */
    public float screenWidth = 0;
    /**
     * Height of the screen, converted from pixels.
     */
    public float screenHeight = 0;

    @Override
    public void writeTo(JceOutputStream encoder) {
        encoder.write(screenOrientation, 0);
        // A zero width or height is omitted; all three tags are optional on read.
        if (screenWidth != 0) {
            encoder.write(screenWidth, 1);
        }
        if (screenHeight != 0) {
            encoder.write(screenHeight, 2);
        }
    }

    @Override
    public void readFrom(JceInputStream reader) {
        screenOrientation = reader.read(screenOrientation, 0, false);
        screenWidth = reader.read(screenWidth, 1, false);
        screenHeight = reader.read(screenHeight, 2, false);
    }
}
