/*
 * Listener for an order row's checkbox. On a click it hands an OrderCheckTask built from its
 * adapter and position to TaskRunner.execute.
 */
package app.guide;

import android.view.View;

import tasks.TaskRunner;

class OrderCheckClickListener implements View.OnClickListener{

    final OrderAdapter adapter;
    final int position;

    OrderCheckClickListener(OrderAdapter adapter, int position){
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        TaskRunner.execute(new OrderCheckTask(this));
    }

}
