/*
 * Callback tied to one owner and audio item that passes a Shoutcast info result to the owner's
 * showTrackInfo for that item, and on some error codes stores the received text in lastBadHtml.
 */
package com.quavevia.developer;

final class Audio448682$16
  implements HtmlInfoTask.Listener
{
  final Audio448682 owner;
  final AudioItem item;

  Audio448682$16(Audio448682 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // only error codes -3 and -1 keep the received text
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = html;
  }
}
