package com.calvidor.worshipsong;

final class Audioplayer_1615858772_36282fb266$18 implements Runnable {

	final Audioplayer_1615858772_36282fb266 this$0;

	/**
	 * The item whose details are shown.
	 */
	final AudioItem val$item;

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// This is the same header filling as the track-info callback with no trackInfo, except
		// that access$5500 runs before the fields are written.
		this$0.removeDialog(3);
		Audioplayer_1615858772_36282fb266.access$5300(this$0);
		Audioplayer_1615858772_36282fb266.access$5500(this$0);
		// no track information is available, so take the
							// details from the item alone
		this$0.headerFilename 
			= val$item.filename;
		this$0.headerTitle = "";
		this$0.headerArtist = "";
		this$0.headerAlbum = "";
		this$0.headerComment = ""; 
		this$0.headerDescription 
			= val$item.description;
		Audioplayer_1615858772_36282fb266.access$5100(this$0);
		this$0.headerChanged = true;
		this$0.showDialog(2);
	}

	Audioplayer_1615858772_36282fb266$18(Audioplayer_1615858772_36282fb266 this$0, AudioItem 
			val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

}
