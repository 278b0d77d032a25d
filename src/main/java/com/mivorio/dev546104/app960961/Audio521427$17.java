/*
 * Receives the track lookup for one AudioItem, closes dialog 3 and the progress bar, and fills the
 * outer instance's info fields before showing dialog 2.
 */
package com.mivorio.dev546104.app960961;

final class Audio521427$17
    implements TrackInfoListener
{

    final Audio521427 outer;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgressBar();
        outer.infoItemTitle = item.title;
        // A null result still opens the dialog, with artist, title and album set to empty strings.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoTitle = trackinfo.title;
            outer.infoAlbum = trackinfo.album;
        } else
        {
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoItemUrl = item.uri;
        // The layout is built and infoDialogReady is set before showDialog(2), so the dialog has
        // its contents when it opens.
        outer.createTrackInfoLayout();
        outer.infoDialogReady = true;
        outer.resetTrackInfoCancellationListener();
        outer.showDialog(2);
    }

    Audio521427$17(Audio521427 audio521427, AudioItem audioitem)
    {
        outer = audio521427;
        item = audioitem;
    }
}
