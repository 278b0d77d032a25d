/*
 * Passes an HtmlFetchTask result back to the Audio521423 activity: a successful load stores the
 * ShoutcastInfo against the AudioItem captured at construction, and some errors record the failing
 * URL.
 */
package com.mivorio.dev546104.app960961;

final class Audio521423_16 implements HtmlFetchTask.LoadListener {
	
		 final Audio521423 activity;
		 final AudioItem item;
		
	Audio521423_16(final Audio521423 audio,final AudioItem trackItem ) {
   	    activity = audio ;
		item = trackItem ;
	}

	@Override
	public final void onLoaded(ShoutcastInfo siurl) {
		activity.setShoutcastInfo(item, siurl);
	}
	@Override
	public final void onError(String siurl, int field) {
		// Only codes -3 and -1 record the URL. Other codes leave lastBadHtml unchanged.
		if ((field == -3) || (field == -1))
			activity.lastBadHtml = siurl;
	}
}
