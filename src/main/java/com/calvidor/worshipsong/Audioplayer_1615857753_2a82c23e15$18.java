package com.calvidor.worshipsong;

final class Audioplayer_1615857753_2a82c23e15$18 implements Runnable {

	Audioplayer_1615857753_2a82c23e15$18(Audioplayer_1615857753_2a82c23e15 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		// this runnable fills the same fields as the track info callback does with null info, but
		// without fetched texts.
		outer.removeDialog(3);
		Audioplayer_1615857753_2a82c23e15.access$5300(outer);
		Audioplayer_1615857753_2a82c23e15.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoPrimaryText = "";
		outer.infoSecondaryText = "";
		outer.infoExtraText = "";
		outer.infoNote = "";
		outer.infoDescription = item.description;
		Audioplayer_1615857753_2a82c23e15.access$5100(outer);
		outer.infoDialogShown = true;
		// the fields are reset first so that no texts from an earlier item appear in dialog 2.
		outer.showDialog(2);
	}

	final Audioplayer_1615857753_2a82c23e15 outer;
	final AudioItem item;
}
