/*
 * Stores the picked season on the activity as a fixed constant minus the item id, so id 0 gives
 * the constant and each later row one season earlier. The label shows a value S as 'S/S+1'.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.AdapterView;

class SeasonItemListener implements AdapterView.OnItemClickListener {

	final SeasonClickListener clickListener;
	
	SeasonItemListener(SeasonClickListener seasonclicklistener)
	{
		super();
		clickListener = seasonclicklistener;
	}

	// argument position gives the index of item which is clicked
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		clickListener.userActivity.season = 2025 - (int)id;
		clickListener.seasonLabel.setText(String.format("%d/%d", clickListener.userActivity.season, clickListener.userActivity.season+1));
	}
}
