/*
 * Shows one onboarding step as a headed carousel of slides. newInstance stores the step index and
 * count in the arguments, and onCreate reads them back. onCreateView writes the step label, finds
 * the title, pager and dots views, then calls setupPager. setupPager sets the header and builds a
 * CarouselAdapter whose slide set depends on the step index. Each page is a SlideFragment built
 * from the adapter's title, message and image lookups for the same position.
 */
package onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torverex.fantamaster.R;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public class OnBoardingCarouselFragment extends Fragment {

    /**
     * Zero-based step from the arguments; it picks the header text and is also passed to the
     * adapter as its slide variant.
     */
    private int stepIndex=0;
    private int stepCount=0;

    /**
     * These views are set in onCreateView before setupPager runs; setupTitle and setupPager
     * dereference them, so they must not be called before the view exists.
     */
    private TextView titleView = null;

    private ViewPager viewPager=null;
    private DotsIndicator dotsIndicator=null;

    private CarouselAdapter carouselAdapter=null;

    /**
     * Creates slide pages on demand through getItem. Title, message and image are all looked up by
     * the same variant and position, which keeps them aligned on each page.
     */
    private class CarouselAdapter extends FragmentPagerAdapter {
        private int slideCount = 0;
        /**
         * 0 selects the five-slide tables and 1 the four-slide tables; any other value makes every
         * lookup return its default.
         */
        private int variant = 0;
        private final Context context;

        public CarouselAdapter(Context context, FragmentManager fm, int slideCount, int variant) {
            super(fm);
            this.context = context;
            this.slideCount = slideCount;
            this.variant = variant;
        }

        /**
         * Maps a page to a drawable id. Variant 0 covers positions 0 to 4 and variant 1 positions
         * 0 to 3; any other pair keeps -99, so variant 1 at position 4 yields -99.
         */
        private int getImageRes(int position){
            int resId= -99;
            try{
                if(variant==0){
                    if(position==0){
                        resId = R.drawable.ob_slie_1_1;
                    }
                    else if(position==1){
                        resId = R.drawable.ob_slie_1_2;
                    }
                    else if(position==2){
                        resId = R.drawable.ob_slie_1_3;
                    }
                    else if(position==3){
                        resId = R.drawable.ob_slie_1_4;
                    }
                    else if(position==4){
                        resId = R.drawable.ob_slie_1_5;
                    }
                }
                else  if(variant==1){
                    if(position==0){
                        resId = R.drawable.ob_slie_2_1;
                    }
                    else if(position==1){
                        resId = R.drawable.ob_slie_2_2;
                    }
                    else if(position==2){
                        resId = R.drawable.ob_slie_2_3;
                    }
                    else if(position==3){
                        resId = R.drawable.ob_slie_2_4;
                    }
                }
            }
            catch (Exception e){
                // Error
            }
            return resId;
        }

        /**
         * Returns the slide heading upper-cased with the default locale; a position outside the
         * variant's table gives an empty string.
         */
        private String getTitle(int position){
            String title="";
            try{
                if(variant==0){
                    if(position==0){
                        title = "Oltre 2 Milioni di Utenti ci Hanno Già Scelto".toUpperCase();
                    }
                    else if(position==1){
                        title = "LEGHE PRIVATE E LEGHE PUBBLICHE".toUpperCase();
                    }
                    else if(position==2){
                        title = "ASTA DEL FANTACALCIO".toUpperCase();
                    }
                    else if(position==3){
                        title = "MAI PIù UN FANTA ROVINATO DAI VOTI".toUpperCase();
                    }
                    else if(position==4){
                        title = "PERSONALIZZA RUOLI E SQUADRA".toUpperCase();
                    }
                }
                else  if(variant==1){
                    if(position==0){
                        title = "Il segreto è nei dati".toUpperCase();
                    }
                    else if(position==1){
                        title = "statistiche avanzate a portata di mano".toUpperCase();
                    }
                    else if(position==2){
                        title = "strategia per l’asta".toUpperCase();
                    }
                    else if(position==3){
                        title = "Fai l’Asta e Importala con un Click".toUpperCase();
                    }
                }
            }
            catch (Exception e){
                // Error
            }
            return title;
        }

        /**
         * Returns the slide body as written, with no case change, using the same variant and
         * position table as getTitle and getImageRes; unmatched pairs give an empty string.
         */
        private String getMessage(int position){
            String message="";
            try{
                if(variant==0) {
                    if (position == 0) {
                        message = "Crea una lega gratuita o unisciti a una pubblica. Personalizza ruoli e voti dei calciatori, ricevi aggiornamenti live e notifiche.";
                    } else if (position == 1) {
                        message = "In ogni lega privata o pubblica puoi impostare le regole di gioco che preferisci. Decine e decine di personalizzazioni per il massimo del divertimento.";
                    } else if (position == 2) {
                        message = "Su LegaPlay puoi scegliere di fare il mercato come preferisci: Mercato Libero (a listone), Asta Offline, a Buste Chiuse o Asta LIVE!";
                    } else if (position == 3) {
                        message = "Scegli tra 4 fonti voti diverse: Voto LegaPlay (basato su voto statistico), Voto Fantacampionato - La Gazzetta dello Sport (voti ufficiali La Gazzetta dello Sport), Voto LP Community (Voto LP modificato dalla community) e Voti Redazionali (sintesi delle migliori redazioni italiane). Puoi selezionarne anche più di una!";
                    } else if (position == 4) {
                        message = "Solo su LegaPlay puoi modificare i ruoli dei calciatori della Serie A come li preferisci. Puoi anche personalizzare logo e maglie della tua squadra!";
                    }
                }
                else if(variant==1) {
                    if (position == 0) {
                        message = "Sfrutta i Nostri Dati Statistici e i nostri Tool per l’Asta e la Formazione per Prendere Decisioni Consapevoli e Dominare la Tua Lega.";
                    } else if (position == 1) {
                        message = "LegaPlay ti mette a disposizione tantissime statistiche avanzate, heatmap di movimento, shootmap e molto altro per aiutarti nelle tue decisioni.";
                    } else if (position == 2) {
                        message = "Crea la tua migliore strategia per l’asta del fantacalcio sfruttando anche le informazioni su cosa stanno facendo gli altri fantallenatori d’Italia o utilizzane una consigliata da noi.";
                    } else if (position == 3) {
                        message = "Con il tool Asta Perfetta puoi gestire ogni aspetto dell’asta della tua lega e importare tutte le squadre all’interno dell’app con un click!";
                    }
                }
            }
            catch (Exception e){
                // Error
            }
            return message;
        }

        @Override
        public Fragment getItem(int position) {
            // A new SlideFragment is built whenever the pager asks for a page it has not created
            // yet, carrying this position's three lookups in its arguments.
            return SlideFragment.newInstance(getTitle(position), getMessage(position), getImageRes(position));
        }

        @Override
        public int getCount() {
            // The pager shows exactly slideCount pages, so this count must stay within the lookup
            // tables or extra pages get empty text and the -99 id.
            return slideCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        public int getSlideCount() {
            return slideCount;
        }
    }

    private void setupPager(){
        try{
            setupTitle();
            int slideCount=0;
            // The counts match the lookup tables: step 0 has five slides and step 1 has four. Any
            // other step leaves 0, giving an empty pager.
            if(stepIndex==0) slideCount=5;
            else if(stepIndex==1) slideCount=4;
            carouselAdapter = new CarouselAdapter(getContext(), getChildFragmentManager(),slideCount, stepIndex);
            viewPager.setAdapter(carouselAdapter);
            // With the offscreen limit equal to the slide count, every slide stays in memory once
            // it is created; for step 0 that is all five.
            viewPager.setOffscreenPageLimit(carouselAdapter.getSlideCount());
            dotsIndicator.setViewPager(viewPager);
        }
        catch (Exception e){
            // Errore
        }
    }

    private void setupTitle(){
        try{
            // The header is cleared first, so any step other than 0 or 1 shows an empty header.
            titleView.setText("");
            if(stepIndex==0){
                titleView.setText("Benvenuto su LegaPlay".toUpperCase());
            }
            else if(stepIndex==1){
                titleView.setText("Da oggi l’esperto sei TU!".toUpperCase());
            }
        }
        catch (Exception e){
            // Errore
        }
    }

    /**
     * The fragment framework recreates fragments through this no-argument constructor, which is
     * why the step values travel in the arguments bundle.
     */
    public OnBoardingCarouselFragment() {
        // Required empty public constructor
    }

    public static OnBoardingCarouselFragment newInstance(int stepIndex, int stepCount) {
        OnBoardingCarouselFragment fragment = new OnBoardingCarouselFragment();
        Bundle args = new Bundle();
        args.putInt("param1", stepIndex);
        args.putInt("param2", stepCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both values stay 0, so the label reads Step 1 di 0 and the pager is
        // built for step 0.
        if (getArguments() != null) {
            stepIndex = getArguments().getInt("param1");
            stepCount = getArguments().getInt("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_on_boarding_new_carousel, container, false);

        try{
            TextView textStep = (TextView) view.findViewById(R.id.textStep);
            // The label is one-based: step index 0 with a count of 3 prints Step 1 di 3.
            textStep.setText(String.format("Step %d di %d", stepIndex+1, stepCount));

            titleView = (TextView) view.findViewById(R.id.textTitle);

            viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            dotsIndicator = (DotsIndicator) view.findViewById(R.id.pagerIndicator);

            // Runs last because it needs the title, pager and indicator views found above.
            setupPager();
        }
        catch (Exception e){
            // Errore
        }
        return view;
    }
}
