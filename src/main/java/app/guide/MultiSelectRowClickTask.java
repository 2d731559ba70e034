package app.guide;

class MultiSelectRowClickTask implements Runnable{
    final MultiSelectRowClickListener listener;

    MultiSelectRowClickTask(MultiSelectRowClickListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        // Toggles this label's membership in selectedSkills, sets the box to match, and refreshes
        // the row. The rebind then reads the set again.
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
