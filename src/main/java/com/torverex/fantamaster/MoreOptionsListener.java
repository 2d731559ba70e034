/*
 * Sends the choice made in a story's options dialog as a report (id 0) or a delete request for the
 * shown story. It passes itself along so the callbacks can reach the activity and the index
 * captured when the dialog opened.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.AdapterView;

class MoreOptionsListener implements AdapterView.OnItemClickListener {

    final PreviewMediaActivity activity;
    final int storyIndex;

    MoreOptionsListener(PreviewMediaActivity activity, int storyIndex) {
        this.activity = activity;
        this.storyIndex = storyIndex;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id == 0) {
            //Segnala
            ApiClient.reportStory(this.activity.leagueId, this.activity.currentStoryId, new ReportCallback(this));
        } else {
            ApiClient.deleteLeagueStory(this.activity.leagueId, this.activity.currentStoryId, new DeleteCallback(this));
        }
    }

}
