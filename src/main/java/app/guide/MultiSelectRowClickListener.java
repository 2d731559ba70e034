/*
 * Row-level counterpart of MultiSelectCheckClickListener with the same fields. A click hands a
 * MultiSelectRowClickTask to TaskRunner.execute, so taps on the label area flip the same set
 * entry.
 */
package app.guide;

import android.view.View;

import tasks.TaskRunner;

class MultiSelectRowClickListener implements View.OnClickListener{

    final MultiSelectAdapter adapter;
    final int position;
    final MultiSelectAdapter.MultiSelectViewHolder holder;

    MultiSelectRowClickListener(MultiSelectAdapter adapter, int position, MultiSelectAdapter.MultiSelectViewHolder holder){
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        TaskRunner.execute(new MultiSelectRowClickTask(this));
    }
}
