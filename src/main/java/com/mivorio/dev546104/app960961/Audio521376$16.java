package com.mivorio.dev546104.app960961;

final class Audio521376$16 implements HtmlFetchTask.LoadListener {
	final Audio521376 outer;
	final AudioItem item;

	Audio521376$16(Audio521376 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutCastInfo) {
		outer.showTrackInfo(item, shoutCastInfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only the first stream whose page could not be read (-3) is kept, so it is not fetched
		// again. Other codes leave lastBadHtml unchanged.
		if (i == -3 && outer.lastBadHtml == null) {
			outer.lastBadHtml = s;
		}
	}
}
