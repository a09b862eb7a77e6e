package com.calvidor.worshipsong;

/**
 * Result listener for one item's payload. The payload is handed to the enclosing instance together
 * with the item captured at construction.
 */
final class Audioplayer_1615858772_36282fb266$16 implements TrackPayloadLoader.ResultListener {

	final Audioplayer_1615858772_36282fb266 this$0;

	/**
	 * The item the result belongs to.
	 */
	final AudioItem val$item;

	/* (non-Javadoc)
	 * @see com.calvidor.worshipsong.TrackPayloadLoader.ResultListener#showResultOnUiThread(com.calvidor.worshipsong.TrackPayload)
	 */
	@Override
	public final void showResultOnUiThread(TrackPayload payload) {
		Audioplayer_1615858772_36282fb266.access$3300(this$0, val$item,
				payload);
	}

	/* (non-Javadoc)
	 * @see com.calvidor.worshipsong.TrackPayloadLoader.ResultListener#showMessageOnUiThread(java.lang.String, int)
	 */
	@Override
	public final void showMessageOnUiThread(String message, int messageType) {
		// Only messages of types -3 and -1 are kept
		if (messageType == -3 || messageType == -1) {
			// Messages of other types are dropped. Each kept message replaces the last one.
			this$0.lastTrackMessage = message;
		}
	}
	
	Audioplayer_1615858772_36282fb266$16(Audioplayer_1615858772_36282fb266 this$0, AudioItem 
			val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

}
