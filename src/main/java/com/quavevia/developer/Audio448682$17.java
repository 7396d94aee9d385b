/*
 * Track-info callback tied to one owner and audio item: it closes dialog 3, stops blinking, copies
 * the item's title and description plus the result's artist, album and year into the owner's
 * fields, refreshes the list and shows dialog 2.
 */
package com.quavevia.developer;

final class Audio448682$17
  implements TrackInfoListener
{
  final Audio448682 owner;
  final AudioItem item;

  Audio448682$17(Audio448682 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.stopBlink();
    this.owner.trackInfoTitle = this.item.title;
    // A null result sets artist, album and year to empty strings, so values from an earlier item
    // are not shown.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackList();
    this.owner.showingTrackInfo = true;
    this.owner.showRefreshItem();
    this.owner.showDialog(2);
  }
}
