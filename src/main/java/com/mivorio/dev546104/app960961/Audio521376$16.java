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
		// Only codes -3 and -1 keep the received HTML. Other codes leave lastBadHtml unchanged.
		if (i == -3 || i == -1) {
			outer.lastBadHtml = s;
		}
	}
}
