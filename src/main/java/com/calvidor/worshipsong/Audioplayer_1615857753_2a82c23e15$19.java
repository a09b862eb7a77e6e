package com.calvidor.worshipsong;

import android.widget.Toast;

final class Audioplayer_1615857753_2a82c23e15$19 implements Runnable {

	Audioplayer_1615857753_2a82c23e15$19(Audioplayer_1615857753_2a82c23e15 audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1615857753_2a82c23e15 outer;
}
