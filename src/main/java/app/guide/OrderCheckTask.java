/*
 * Handles a checkbox tap in the order list. A different row becomes selected and both rows rebind.
 * Tapping the selected row only rebinds it, which re-checks the box the tap just cleared.
 */
package app.guide;

class OrderCheckTask implements Runnable{
    final OrderCheckClickListener listener;

    OrderCheckTask(OrderCheckClickListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        if(listener.adapter.selectedPosition != listener.position){
            listener.adapter.notifyItemChanged(listener.adapter.selectedPosition);
            listener.adapter.notifyItemChanged(listener.position);
            listener.adapter.selectedPosition = listener.position;
        } else {
            listener.adapter.notifyItemChanged(listener.position);
        }
    }
}
