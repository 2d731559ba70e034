package qrcode;

/**
 * <p>The four error correction levels, each with its two-bit encoding.</p>
 *
 */
public enum ErrorCorrectionLevel {

  /**
   * Bit values do not follow declaration order (L is 1, M is 0), so ordinal() and getBits()
   * differ.
   */
  L(0x01),
  M(0x00),
  Q(0x03),
  H(0x02);

  // Levels indexed by their bit encoding.
  private static final ErrorCorrectionLevel[] valuesByBits = {
      ErrorCorrectionLevel.M, ErrorCorrectionLevel.L, ErrorCorrectionLevel.H, ErrorCorrectionLevel.Q};

  private final int bits;

  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }

  /**
   * @return the bits of the error correction level
   */
  public int getBits() {
    return bits;
  }
}
