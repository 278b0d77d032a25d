/*
 * Track info callback for one AudioItem. It removes dialog 3, resets the outer track fields and
 * fills them. Title and description come from the item, while artist, album and year come from the
 * info, or are blank when the info is null. The Shoutcast field is always blank. Fields are bound
 * before the dialog is refreshed and dialog 2 is shown.
 */
package com.mivorio.dev546104.app960961;

final class Audio521340$17 implements TrackInfoListener
{
    final Audio521340 outer;
    final AudioItem val$item;
    
    Audio521340$17(Audio521340 audio521340, AudioItem paramAudioItem)
    {
        this.outer = audio521340;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.val$item.title;
        if(  paramTrackInfo != null )
        {
            outer.trackInfoArtist = paramTrackInfo.artist;
            outer.trackInfoAlbum = paramTrackInfo.album;
            outer.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.val$item.description;
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDialog();
        outer.showDialog(2);
    }
}
