package com.calvidor.worshipsong;

final class Audioplayer_1615857753_2a82c23e15$16 implements TrackPayloadLoader.ResultListener {

	Audioplayer_1615857753_2a82c23e15$16(Audioplayer_1615857753_2a82c23e15 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void showResultOnUiThread(TrackPayload payload) {
		Audioplayer_1615857753_2a82c23e15.access$3300(outer, item, payload);
	}

	@Override
	public final void showMessageOnUiThread(String pReason, int pErrorCode) {
		// only error codes -3 and -1 record the reason in errorMessage. Other errors are ignored
		// here.
		if (pErrorCode == -3 || pErrorCode == -1) {
			outer.errorMessage = pReason;
		}
	}

	final Audioplayer_1615857753_2a82c23e15 outer;
	final AudioItem item;
}
