/*
 * Makes the tapped row the selected one: it checks the box, asks the old and new rows to rebind,
 * then stores the new index. Tapping the row that is already selected does nothing.
 */
package app.guide;

class OrderRowClickTask implements Runnable{
    final OrderRowClickListener listener;

    OrderRowClickTask(OrderRowClickListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        if(listener.adapter.selectedPosition != listener.position){
            listener.holder.checkBox.setChecked(true);
            listener.adapter.notifyItemChanged(listener.adapter.selectedPosition);
            listener.adapter.notifyItemChanged(listener.position);
            listener.adapter.selectedPosition = listener.position;
        }
    }
}
