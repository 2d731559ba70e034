/*
 * Displays one onboarding slide. newInstance packs a title, a message and a drawable id into the
 * arguments, onCreate unpacks them, and onCreateView writes them into the slide layout's two text
 * views and its image view.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torverex.fantamaster.R;

public class SlideFragment extends Fragment {

    private String title = null;
    private String message = null;
    private int imageRes;

    public SlideFragment() {
    }

    /**
     * The argument keys param1 to param3 must match those read in onCreate.
     */
    public static SlideFragment newInstance(String title, String message, int imageRes) {
        SlideFragment fragment = new SlideFragment();
        Bundle args = new Bundle();
        args.putString("param1", title);
        args.putString("param2", message);
        args.putInt("param3", imageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both texts stay null and the image id stays 0.
        if (getArguments() != null) {
            title = getArguments().getString("param1");
            message = getArguments().getString("param2");
            imageRes = getArguments().getInt("param3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_on_boarding_new_carousel_slide, container, false);

        try{
            ImageView img = (ImageView) view.findViewById(R.id.imageView);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

            textTitle.setText(title);
            textMessage.setText(message);

            // The drawable id comes straight from the carousel adapter's lookup. Any exception
            // here is swallowed and the view is returned as inflated.
            img.setImageResource(imageRes);
        }
        catch (Exception e){
            // Errore
        }
        return view;
    }
}
