/*
 * Runnable that ends a failed track info request on the Radio40418 in this$0 by closing dialog 3
 * and showing the unable_to_get_track_info toast.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class Radio40418TrackInfoErrorNotifier
    implements Runnable
{
    final Radio40418 this$0;
    Radio40418TrackInfoErrorNotifier( Radio40418 radio40418 )
    {
        this.this$0 = radio40418;
    }
    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText( this$0 , R.string.unable_to_get_track_info , 1 ).show();
    }
}
