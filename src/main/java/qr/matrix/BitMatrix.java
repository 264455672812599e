/*
 * Stores a grid of byte cells row by row, indexed x then y in every accessor, and renders it as
 * text: each 0 or 1 cell as a spaced digit, any other value as blanks.
 */
package qr.matrix;

public final class BitMatrix {
  /**
   * Row-major: the first index is y, and getBytes hands out this same array, so writes through it
   * change the matrix.
   */
  private final byte[][] bytes;
  private final int width;
  private final int height;

  public BitMatrix(int width, int height) {
    bytes = new byte[height][width];
    this.width = width;
    this.height = height;
  }

  public byte get(int x, int y) {
    return bytes[y][x];
  }
  
  public void fill(byte b) {
    for(int y = 0; y < height; ++y) {
      for(int x = 0; x < width; ++x) {
        bytes[y][x] = b;
      }
    }
  }

  public void set(int x, int y, int value) {
    bytes[y][x] = (byte) value;
  }

  public void set(int x, int y, boolean value) {
    bytes[y][x] = (byte) (value ? 1 : 0);
  }

  public byte[][] getBytes() {
    return bytes;
  }

  public int getHeight() { return height; }
  public int getWidth() { return width; }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        switch (bytes[y][x]) {
        case 0:
          builder.append(" 0");
          break;
        case 1:
          builder.append(" 1");
          break;
        // Any value other than 0 or 1, such as a fill of -1, prints as two spaces, which keeps the
        // columns aligned.
        default:
          builder.append("  ");
          break;
        }
      }
      builder.append('\n');
    }
    return builder.toString();
  }
}
