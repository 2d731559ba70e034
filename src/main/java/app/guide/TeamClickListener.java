/*
 * Listener for one team cell in TeamFilterAdapter. It keeps the adapter, the position and that
 * team's ContentValues, and on a click hands a TeamClickTask to TaskRunner.execute.
 */
package app.guide;

import android.content.ContentValues;
import android.view.View;

import tasks.TaskRunner;

class TeamClickListener implements View.OnClickListener{

    final TeamFilterAdapter adapter;
    final int position;
    final ContentValues values;

    TeamClickListener(TeamFilterAdapter adapter, int position, ContentValues values){
        this.adapter = adapter;
        this.position = position;
        this.values = values;
    }

    @Override
    public void onClick(View v) {
        TaskRunner.execute(new TeamClickTask(this));
    }

}
