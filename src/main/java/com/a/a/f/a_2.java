package com.a.a.f;

import com.a.a.b.b;
import com.a.a.c_2;
import com.a.a.f.a.a;
import com.a.a.f.b.c;
import com.a.a.f.b.f;
import com.a.a.g;
import com.a.a.h;

import java.util.Map;

public final class a_2 implements g {

	private static b a(
		f code, int width, int height,  int quietZone) {
		com.a.a.f.b.b input = code.a();
		if (input == null) {
			throw new IllegalStateException();
		}
		int inputWidth = input.b();
		int inputHeight = input.a();
		int qrWidth = inputWidth + (quietZone * 2);
		int qrHeight = inputHeight + (quietZone * 2);
		int outputWidth = Math.max(width, qrWidth);
		int outputHeight = Math.max(height, qrHeight);

		int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);

		int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
		int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

		b output = new b(outputWidth, outputHeight);

		for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
			// Write the contents of this row of the barcode
			for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
				if (input.a(inputX, inputY) == 1) {
					output.a(outputX, outputY, multiple, multiple);
				}
			}
		}

		return output;
	}

	@Override
	public b a(String contents, com.a.a.a_2 format, int width, int height, Map<c_2,?> hints)
	throws h {
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		}
		if (format != com.a.a.a_2.QR_CODE) {
			throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
		}
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
		}

		a ecLevel = a.L;
		int quietZone = 4;
		if (hints != null) {
			a requestedECLevel = (a) hints.get(c_2.ERROR_CORRECTION);
			if (requestedECLevel != null) {
				ecLevel = requestedECLevel;
			}
			Integer quietZoneInt = (Integer) hints.get(c_2.MARGIN);
			if (quietZoneInt != null) {
				quietZone = quietZoneInt;
			}
		}
		f code = c.a(contents, ecLevel, hints);
		return a(code, width, height, quietZone);
	}

}
