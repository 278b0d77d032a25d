package com.mivorio.dev546104.app960961;

final class Audio521352$16
		implements HtmlFetchTask.LoadListener {
	final AudioItem item;
	final Audio521352 audio;

	Audio521352$16(final Audio521352 paramAudio, final AudioItem paramAudioData) {
		audio = paramAudio;
		item = paramAudioData;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo paramShoutcastInfo) {
		audio.showTrackInfo(item, paramShoutcastInfo);
	}

	@Override
	public final void onError(final String paramString, final int paramInt) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes leave it unchanged.
		if (-3 == paramInt || -1 == paramInt) {
			audio.lastBadHtml = paramString;
		}
	}
}
