package com.calvidor.worshipsong;

final class Audioplayer_1615857753_2a82c23e15$17 implements InfoCallback {

	Audioplayer_1615857753_2a82c23e15$17(Audioplayer_1615857753_2a82c23e15 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void handleInfoCallbackOnUIThread(TrackInfo pInfo) {
		outer.removeDialog(3);
		Audioplayer_1615857753_2a82c23e15.access$5300(outer);
		outer.infoTitle = item.title;
		// a null info gives empty texts, so the dialog shows only the title and the description.
		if (pInfo != null) {
			outer.infoPrimaryText = pInfo.title;
			outer.infoSecondaryText = pInfo.artist;
			outer.infoExtraText = pInfo.album;
		} else {
			outer.infoPrimaryText = "";
			outer.infoSecondaryText = "";
			outer.infoExtraText = "";
		}
		outer.infoNote = "";
		outer.infoDescription = item.description;
		Audioplayer_1615857753_2a82c23e15.access$5100(outer);
		outer.infoDialogShown = true;
		Audioplayer_1615857753_2a82c23e15.access$5500(outer);
		// all info fields are set before showDialog(2), so the dialog is built from this item's
		// values.
		outer.showDialog(2);
	}

	final Audioplayer_1615857753_2a82c23e15 outer;
	final AudioItem item;
}
