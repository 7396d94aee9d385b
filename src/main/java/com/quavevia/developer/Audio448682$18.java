/*
 * Runnable tied to one owner and item that closes dialog 3 and shows the track-info dialog 2 with
 * only the item's title and description, clearing the artist, album, year and Shoutcast fields.
 */
package com.quavevia.developer;

final class Audio448682$18
  implements Runnable
{
  final Audio448682 owner;
  final AudioItem item;

  Audio448682$18(Audio448682 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopBlink();
    this.owner.showRefreshItem();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackList();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
