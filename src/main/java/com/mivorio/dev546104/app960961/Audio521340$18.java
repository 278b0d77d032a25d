/*
 * Runnable that shows dialog 2 for one AudioItem using only the item's title and description, with
 * every other track field blank. Unlike the listener version, it refreshes the dialog before
 * filling and binding the fields.
 */
package com.mivorio.dev546104.app960961;

final class Audio521340$18 implements Runnable
{
    final Audio521340 outer;
    final AudioItem val$item;
    
    Audio521340$18(Audio521340 audio521340, AudioItem paramAudioItem)
    {
        this.outer = audio521340;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.refreshTrackInfoDialog();
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.bindTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
