/*
 * Shows an onboarding step with links to Instagram, TikTok and Telegram profile pages. The step
 * index and count travel in the arguments bundle, are read in onCreate and shown as a one-based
 * label. Tapping any of the three layouts passes its fixed address to openUrl, which hands it to
 * the system as a view intent.
 */
package onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torverex.fantamaster.R;

public class SocialFragment extends Fragment {

    private int stepIndex=0;
    private int stepCount=0;

    public SocialFragment() {
        // Required empty public constructor
    }

    /**
     * The keys param1 and param2 must match those read in onCreate; with no arguments both values
     * stay 0.
     */
    public static SocialFragment newInstance(int stepIndex, int stepCount) {
        SocialFragment fragment = new SocialFragment();
        Bundle args = new Bundle();
        args.putInt("param1", stepIndex);
        args.putInt("param2", stepCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            stepIndex = getArguments().getInt("param1");
            stepCount = getArguments().getInt("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_on_boarding_new_social, container, false);

        try{
            TextView textStep = (TextView) view.findViewById(R.id.textStep);
            // The label is one-based: index 1 with a count of 3 prints Step 2 di 3.
            textStep.setText(String.format("Step %d di %d", stepIndex+1, stepCount));

            RelativeLayout layoutIG = (RelativeLayout) view.findViewById(R.id.layoutIG);
            layoutIG.setClickable(true);
            // The layouts are looked up by id in order, so a missing layout throws and the links
            // after it are not wired.
            layoutIG.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://www.instagram.com/legaplay/");
                }
            });

            RelativeLayout layoutTikTok = (RelativeLayout) view.findViewById(R.id.layoutTikTok);
            layoutTikTok.setClickable(true);
            layoutTikTok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://www.tiktok.com/@legaplay");
                }
            });

            RelativeLayout layoutTelegram = (RelativeLayout) view.findViewById(R.id.layoutTelegram);
            layoutTelegram.setClickable(true);
            layoutTelegram.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openUrl("https://t.me/LegaPlayNews");
                }
            });
        }
        catch (Exception e){
            // Errore
        }
        return view;
    }

    /**
     * ACTION_VIEW lets the system pick an app or browser for the address. If nothing can handle
     * it, startActivity throws and the failure is swallowed, so the tap does nothing.
     */
    private void openUrl(String url){
        try{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        catch (Exception e){
            // Errore
        }
    }
}
