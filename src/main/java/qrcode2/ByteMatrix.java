package qrcode2;

/**
 * The QR code's module grid that MaskPenalty scores: one byte a cell, indexed [y][x], 1 for dark.
 */
final class ByteMatrix {
    private final byte[][] bytes;
    private final int width;
    private final int height;

    ByteMatrix(int width, int height) {
        this.bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    byte[][] array() {
        return bytes;
    }
}
