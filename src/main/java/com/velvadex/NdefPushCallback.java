/*
 * Gives Android Beam an NDEF message with a single URI record, built each time from the string
 * passed to the constructor.
 */
package com.velvadex;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

/**
 * Callback which provides the NDEF message which should be sent.
 */
public class NdefPushCallback implements NfcAdapter.CreateNdefMessageCallback {

	private String uri;

	public NdefPushCallback(String uri) {
		this.uri = uri;
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		NdefRecord uriRecord = NdefRecord.createUri(uri);
		return new NdefMessage(new NdefRecord[]{uriRecord});
	}

}
