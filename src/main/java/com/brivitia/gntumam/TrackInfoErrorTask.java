/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string in a long toast.
 */
package com.brivitia.gntumam;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    
    final Audio605893 owner;
    
    TrackInfoErrorTask(final Audio605893 activity) {
        this.owner = activity;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
