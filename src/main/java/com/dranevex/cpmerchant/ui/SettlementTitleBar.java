/*
 * Looks up the search and menu buttons once and shows or hides them. Hiding uses INVISIBLE, so
 * each button keeps its space and the title does not shift.
 */
package com.dranevex.cpmerchant.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.dranevex.cpmerchant.R;

/**
 * Holds the settlement screen's title-bar views. Construct it only after the activity's content
 * view is set.
 */
public class SettlementTitleBar {

	public Button ib_settlement_search;
	public Button ib_settlement_slidingmenu;

	public SettlementTitleBar(Activity activity) {
		// If the current layout lacks these ids, the fields stay null and the first setter call
		// fails.
		ib_settlement_search = (Button) activity.findViewById(R.id.ib_settlement_search);
		ib_settlement_slidingmenu = (Button) activity.findViewById(R.id.ib_settlement_slidingmenu);
	}

	public void setSettlementSearchVisible(boolean visible) {
		ib_settlement_search.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setSettlementSlidingmenuVisible(boolean visible) {
		ib_settlement_slidingmenu.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
}
