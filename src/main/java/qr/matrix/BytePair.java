/*
 * Holds two byte-array references as a fixed pair; the arrays are returned exactly as stored.
 */
package qr.matrix;

final class BytePair {

  private final byte[] first;
  private final byte[] second;

  BytePair(byte[] first, byte[] second) {
    this.first = first;
    this.second = second;
  }

  public byte[] getFirst() {
    return first;
  }

  public byte[] getSecond() {
    return second;
  }
}
