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
        outer.hideTrackInfoProgressBar();
        // Same outcome as a null result in the TrackInfoListener, but
        // resetTrackInfoCancellationListener runs before the fields are filled rather than after.
        outer.resetTrackInfoCancellationListener();
        outer.infoItemTitle = item.title;
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoItemUrl = item.uri;
        outer.createTrackInfoLayout();
        outer.infoDialogReady = true;
        outer.showDialog(2);
    }

    Audio521427$18(Audio521427 audio521427, AudioItem audioitem)
    {
        outer = audio521427;
        item = audioitem;
    }
}
