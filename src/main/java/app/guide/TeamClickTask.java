/*
 * Rebinds the tapped team cell, then passes the team's name value to the adapter's ClickCallback.
 */
package app.guide;

class TeamClickTask implements Runnable{
    final TeamClickListener listener;

    TeamClickTask(TeamClickListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.adapter.notifyItemChanged(listener.position);
        listener.adapter.listener.onClick(listener.values.getAsString("name"));
    }
}
