package com.calvidor.worshipsong;

final class Audioplayer_1615858772_36282fb266$17 implements InfoCallback {

	final Audioplayer_1615858772_36282fb266 this$0;

	/**
	 * The item whose track information was requested.
	 */
	final AudioItem val$item;

	/* (non-Javadoc)
	 * @see com.calvidor.worshipsong.InfoCallback#handleInfoCallbackOnUIThread(com.calvidor.worshipsong.TrackInfo)
	 */
	@Override
	public final void handleInfoCallbackOnUIThread(TrackInfo trackInfo) {
		// Dialog 3 is removed before the header is filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1615858772_36282fb266.access$5300(this$0);
		this$0.headerFilename 
			= val$item.filename;
		
		// A null trackInfo leaves title, artist and album empty. Filename and description always
		// come from the item.
		if (trackInfo!=null) {
			this$0.headerTitle 
				= trackInfo.title;
			this$0.headerArtist 
				= trackInfo.artist;
			this$0.headerAlbum 
				= trackInfo.album;
		} else {
			this$0.headerTitle = "";
			this$0.headerArtist = "";
			this$0.headerAlbum = "";
		}
		// The comment is always cleared, whatever trackInfo holds.
		this$0.headerComment = ""; 
		this$0.headerDescription 
			= val$item.description;
		Audioplayer_1615858772_36282fb266.access$5100(this$0);
		// headerChanged is set only after every header field has been written.
		this$0.headerChanged = true;
		Audioplayer_1615858772_36282fb266.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audioplayer_1615858772_36282fb266$17(Audioplayer_1615858772_36282fb266 this$0, AudioItem 
			val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

}
