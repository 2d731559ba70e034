/*
 * Listener for a whole order row. It also keeps the holder so its task can check the box at once,
 * and on a click passes an OrderRowClickTask to TaskRunner.execute.
 */
package app.guide;

import android.view.View;

import tasks.TaskRunner;

class OrderRowClickListener implements View.OnClickListener{

    final OrderAdapter adapter;
    final int position;
    final OrderAdapter.OrderViewHolder holder;

    OrderRowClickListener(OrderAdapter adapter, int position, OrderAdapter.OrderViewHolder holder){
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        TaskRunner.execute(new OrderRowClickTask(this));
    }
}
