/*
 * Receives a track-info lookup for one item, closes dialog 3, clears the loader, fills the
 * activity's track-info fields and opens dialog 2.
 */
package com.mivorio.dev546104.app960961;

final class Audio521411$17 implements TrackInfoListener {
        final Audio521411 owner;
        final AudioItem item;

        Audio521411$17(Audio521411 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo result)
        {
            owner.removeDialog(3);

            owner.clearTrackInfoLoader();

            owner.trackInfoTitle = item.title;

            // A null result still opens the dialog, with artist, album and year set to empty
            // strings rather than null.
            if (result != null)
            {
                owner.trackInfoArtist = result.artist;
                owner.trackInfoAlbum = result.album;
                owner.trackInfoYear = result.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            // Always cleared on this path, whatever the result.
            owner.trackInfoShoutcast = "";

            owner.trackInfoDescription = item.description;
            owner.latestMessageUI();
            // The flag is set before the context menu is refreshed and dialog 2 is shown.
            owner.showingTrackInfo = true;
            owner.updateContextMenuDialog();
            owner.showDialog(2);
        }
    }
