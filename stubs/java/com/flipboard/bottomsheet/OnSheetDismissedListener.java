// Stand-in for com.flipboard:bottomsheet-core (OnSheetDismissedListener), which no registry here
// serves: only the member the app calls, written from its callers.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
