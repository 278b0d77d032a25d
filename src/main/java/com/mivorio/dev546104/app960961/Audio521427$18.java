package com.mivorio.dev546104.app960961;

final class Audio521427$18
    implements Runnable
{

    final Audio521427 outer;

    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio521427.access$5300(outer);
        // Same outcome as a null result in the TrackInfoListener, but access$5500 runs before the
        // fields are filled rather than after.
        Audio521427.access$5500(outer);
        outer.infoItemTitle = item.title;
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoItemUrl = item.url;
        Audio521427.access$5100(outer);
        outer.infoDialogReady = true;
        outer.showDialog(2);
    }

    Audio521427$18(Audio521427 audio521427, AudioItem audioitem)
    {
        outer = audio521427;
        item = audioitem;
    }
}
