/*
 * Click listener for a multi-select row's checkbox. It keeps the adapter, the bound position and
 * the holder, and on a click hands a MultiSelectCheckTask built from itself to TaskRunner.execute.
 */
package app.guide;

import android.view.View;

import tasks.TaskRunner;

class MultiSelectCheckClickListener implements View.OnClickListener{

    final MultiSelectAdapter adapter;
    final int position;
    final MultiSelectAdapter.MultiSelectViewHolder holder;

    MultiSelectCheckClickListener(MultiSelectAdapter adapter, int position, MultiSelectAdapter.MultiSelectViewHolder holder){
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        TaskRunner.execute(new MultiSelectCheckTask(this));
    }

}
