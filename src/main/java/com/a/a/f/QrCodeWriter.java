/*
 * Turns text into a QR code image. encode checks its arguments, takes the error correction level
 * and quiet zone from the hints when they are given, and has ZXing's Encoder build the module
 * matrix. render then scales that matrix by a whole-number factor into a BitMatrix of at least the
 * requested size, centred, with the space left over as margin.
 */
package com.a.a.f;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrCodeWriter implements Writer {

	private static BitMatrix render(
		QRCode code, int width, int height,  int quietZone) {
		ByteMatrix input = code.getMatrix();
		if (input == null) {
			throw new IllegalStateException();
		}
		int inputWidth = input.getWidth();
		int inputHeight = input.getHeight();
		int qrWidth = inputWidth + (quietZone * 2);
		int qrHeight = inputHeight + (quietZone * 2);
		// A requested size below the code plus its quiet zone is raised to that minimum, so a
		// width and height of 0 give a one-pixel-per-module image.
		int outputWidth = Math.max(width, qrWidth);
		int outputHeight = Math.max(height, qrHeight);

		// The scale is whole-number and equal on both axes. For example, a 21-module code with
		// quietZone 4 gives qrWidth 29, and a 100x100 request gives multiple 100 / 29 = 3.
		int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);

		// The quiet zone is never drawn; it is part of this padding. For the example above, (100 -
		// 21 * 3) / 2 = 18 pixels on the left.
		int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
		int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

		BitMatrix output = new BitMatrix(outputWidth, outputHeight);

		for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
			// Write the contents of this row of the barcode
			for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
				if (input.get(inputX, inputY) == 1) {
					// A dark module becomes a multiple-by-multiple block of set pixels; light
					// modules stay unset.
					output.setRegion(outputX, outputY, multiple, multiple);
				}
			}
		}

		return output;
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
	throws WriterException {
		return encode(contents, format, width, height, null);
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType,?> hints)
	throws WriterException {
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		}
		if (format != BarcodeFormat.QR_CODE) {
			throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
		}
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
		}

		ErrorCorrectionLevel ecLevel = ErrorCorrectionLevel.L;
		int quietZone = 4;
		if (hints != null) {
			ErrorCorrectionLevel requestedECLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
			if (requestedECLevel != null) {
				ecLevel = requestedECLevel;
			}
			Integer quietZoneInt = (Integer) hints.get(EncodeHintType.MARGIN);
			if (quietZoneInt != null) {
				quietZone = quietZoneInt;
			}
		}
		// The same hints go on to the Encoder as well.
		QRCode code = Encoder.encode(contents, ecLevel, hints);
		return render(code, width, height, quietZone);
	}

}
