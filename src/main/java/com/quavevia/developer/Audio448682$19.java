/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.quavevia.developer;

import android.widget.Toast;

final class Audio448682$19
  implements Runnable
{
  final Audio448682 owner;

  Audio448682$19(Audio448682 audio)
  {
    this.owner = audio;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
