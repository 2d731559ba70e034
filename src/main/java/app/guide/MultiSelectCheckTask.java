/*
 * Flips the membership of the label at the listener's position in selectedSkills, sets the box to
 * match, and notifies the adapter. Example: an absent label is added and checked, and a second tap
 * removes it and unchecks it.
 */
package app.guide;

class MultiSelectCheckTask implements Runnable{
    final MultiSelectCheckClickListener listener;

    MultiSelectCheckTask(MultiSelectCheckClickListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        if(!listener.adapter.filters.selectedSkills.contains(listener.adapter.items.get(listener.position))){
            listener.adapter.filters.selectedSkills.add(listener.adapter.items.get(listener.position));
            listener.holder.checkBox.setChecked(true);
            listener.adapter.notifyItemChanged(listener.position);
        }
        else{
            listener.adapter.filters.selectedSkills.remove(listener.adapter.items.get(listener.position));
            listener.holder.checkBox.setChecked(false);
            listener.adapter.notifyItemChanged(listener.position);
        }
    }
}
