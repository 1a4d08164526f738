package com.a.a.f.b;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class MaskPenaltyRules {

  /**
   * Computes the run-length penalty over rows and columns.
   *
   * @param matrix The matrix for the QR code
   * @return The penalty score
   */
  static int runLengthPenalty(ByteMatrix matrix) {
    return runLengthPenalty(matrix, true) + runLengthPenalty(matrix, false);
  }

  /**
   * Apply run-length penalty: each line of 5+ modules of the same color
   * adds 3, plus 1 for each module beyond five.
   *
   * @param matrix The matrix for the QR code
   * @param isHorizontal If true, check for horizontal runs
   * @return Found penalty
   */
  private static int runLengthPenalty(ByteMatrix matrix, boolean isHorizontal) {
    int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    int penalty = 0;
    for (int i = 0; i < iLimit; i++) {
      int runLength = 0;
      byte prevBit = -1;
      for (int j = 0; j < jLimit; j++) {
        byte bit = isHorizontal ? array[i][j] : array[j][i];
        if (bit == prevBit) {
          runLength++;
        } else {
          if (runLength >= 5) {
            penalty += 3 + (runLength - 5);
          }
          runLength = 1;
          prevBit = bit;
        }
      }
      if (runLength >= 5) {
        penalty += 3 + (runLength - 5);
      }
    }
    return penalty;
  }

  /**
   * Figure out whether we should flip the bit for the given mask pattern and coordinate.
   *
   * @param pattern The pattern
   * @param x       The x coordinate
   * @param y       The y coordinate
   * @return true if a bit should be flipped, false otherwise
   */
  static boolean shouldFlipBit(int pattern, int x, int y) {
    boolean result;
    switch (pattern) {
      case 0:
        result = ((y + x) & 0x1) == 0;
        break;
      case 1:
        result = (y & 0x1) == 0;
        break;
      case 2:
        result = x % 3 == 0;
        break;
      case 3:
        result = (y + x) % 3 == 0;
        break;
      case 4:
        result = (((y / 2) + (x / 3)) & 0x1) == 0;
        break;
      case 5:
        result = ((y * x) & 0x1) + ((y * x) % 3) == 0;
        break;
      case 6:
        result = (((y * x) & 0x1) + ((y * x) % 3) & 0x1) == 0;
        break;
      case 7:
        result = (((y * x) % 3) + ((y + x) & 0x1) & 0x1) == 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + pattern);
    }
    return result;
  }

  private static boolean isLightRun(byte[] r, int firstIndex, int lastIndex) {
    for (int x = firstIndex; x < lastIndex; ++x) {
      if (x >= 0 && x < r.length) {
        if (r[x] == 1) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean isLightRun(byte[][] m, int i, int firstIndex, int lastIndex) {
    for (int y = firstIndex; y < lastIndex; ++y) {
      if (y >= 0 && y < m.length) {
        if (m[y][i] == 1) {
          return false;
        }
      }
    }
    return true;
  }

  static int blockPenalty(ByteMatrix matrix) {
    // Block penalty is computed by looking for 2x2 squares of the same color, each adding
    // 3 to the penalty.
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    for (int y = 0; y < height - 1; ++y) {
      for (int x = 0; x < width - 1; ++x) {
        byte v0 = array[y][x];
        byte v1 = array[y][x+1];
        byte v2 = array[y+1][x];
        byte v3 = array[y+1][x+1];
        if (v0 == v1 && v0 == v2 && v0 == v3) {
          penalty++;
        }
      }
    }
    return 3 * penalty;  // Penalty weight = 3
  }

  static int finderPatternPenalty(ByteMatrix matrix) {
    // Penalty weight = 40
    final int W = 40;
    int penalty = 0;

    // Width and heigth of the matrix
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    // Matrix content
    byte[][] array = matrix.getArray();

    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        // Row finders
        byte[] row = array[y];
        // Try match "1011101" starting at x, with four light modules before or after it
        if (x + 6 < width
            && row[x] == 1
            && row[x + 1] == 0
            && row[x + 2] == 1
            && row[x + 3] == 1
            && row[x + 4] == 1
            && row[x + 5] == 0
            && row[x + 6] == 1
            && (isLightRun(row, x - 4, x)
                || isLightRun(row, x + 7, x + 11))) {
          ++penalty;
        }

        // Column finders
        // Try match "1011101" starting at y, with four light modules before or after it
        if (y + 6 < height
            && array[y][x] == 1
            && array[y + 1][x] == 0
            && array[y + 2][x] == 1
            && array[y + 3][x] == 1
            && array[y + 4][x] == 1
            && array[y + 5][x] == 0
            && array[y + 6][x] == 1
            && (isLightRun(array, x, y - 4, y)
                || isLightRun(array, x, y + 7, y + 11))) {
          ++penalty;
        }

      }
    }
    return W * penalty;

  }

  static int darkRatioPenalty(ByteMatrix matrix) {
    // Penalty weight = 10
    final int W = 10;
    // Compute count of 1 (dark)
    int darkCount = 0;
    // Width and heigth of the matrix
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    // Matrix content
    byte[][] array = matrix.getArray();

    for (int y = 0; y < height; ++y) {
      byte[] row = array[y];
      for (int x = 0; x < width; ++x) {
        if (row[x] == 1) {
          darkCount++;
        }
      }
    }
    // Compute module count
    int moduleCount = matrix.getHeight() * matrix.getWidth();
    int fivePercentVariances = Math.abs(darkCount * 2 - moduleCount) * 10 / moduleCount;
    return fivePercentVariances * W;
  }

}
