package com.torverex.fantamaster;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * "Supporto" at the end of the league FAQ: writes to the support address named in the row.
 */
class FaqSupportClickListener implements View.OnClickListener {

    final HelpActivity.FaqAdapter adapter;

    FaqSupportClickListener(HelpActivity.FaqAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "supporto@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "FAQ: supporto");
        // Opens the chooser only if some app handles mailto.
        if (intent.resolveActivity(adapter.getContext().getPackageManager()) != null) {
            adapter.getContext().startActivity(Intent.createChooser(intent, "Contatta il supporto"));
        }
    }
}
