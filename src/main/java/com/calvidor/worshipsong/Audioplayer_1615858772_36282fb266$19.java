package com.calvidor.worshipsong;

import android.widget.Toast;

final class Audioplayer_1615858772_36282fb266$19 implements Runnable {

	final Audioplayer_1615858772_36282fb266 this$0;

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed even on failure, before the long toast is shown.
		this$0.removeDialog(3);
		Toast.makeText(
				this$0, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	Audioplayer_1615858772_36282fb266$19(Audioplayer_1615858772_36282fb266 this$0) {
		this.this$0 = this$0;
	}

}
