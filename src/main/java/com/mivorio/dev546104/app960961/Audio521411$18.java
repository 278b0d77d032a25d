/*
 * Runnable that opens dialog 2 for one item with only its title and description, after closing
 * dialog 3 and clearing the loader; artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev546104.app960961;

final class Audio521411$18 implements Runnable {
        final Audio521411 owner;
        final AudioItem item;

        Audio521411$18(Audio521411 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);

            owner.clearTrackInfoLoader();

            // Unlike the TrackInfoListener path, the context menu is refreshed before the fields
            // and showingTrackInfo are set.
            owner.updateContextMenuDialog();
            owner.trackInfoTitle = item.title;

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.latestMessageUI();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
