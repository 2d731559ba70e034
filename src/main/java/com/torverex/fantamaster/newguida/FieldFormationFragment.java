/*
 * Lays out eleven player cards on a pitch as horizontal rows: one goalkeeper row, then one row for
 * each number in a dash-separated formation such as "4-4-2". Before setFormation can work,
 * setCallback must have been called and onCreateView must have run so that mainLayout exists.
 * setFormation clears the old rows and creates empty row lists. It computes one scale factor from
 * the widest row and a fixed 480dp height, then creates slots 0 to 10 and binds each one through
 * the callback. It places the slots into rows, reverses each row, and adds the rows to mainLayout.
 * The offset from setTopOffset is taken off the usable screen width.
 */
package com.torverex.fantamaster.newguida;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.playersCompare.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldFormationFragment extends Fragment {
    private Context context = null;
    private PlayerViewBinder callback = null;
    private String formation = null;
    /**
     * Index 0 is the goalkeeper row, and index k holds the k-th number of the formation.
     */
    private List<List<View>> lines = new ArrayList<>();
    private ImageView fieldBackground = null;
    private ImageView sponsor1View = null;
    private ImageView sponsor2View = null;
    private ImageView sponsor3View = null;
    private ImageView sponsor4View = null;
    private ImageView sponsor5View = null;
    private ImageView sponsor6View = null;
    private ImageView sponsor7View = null;
    private ImageView sponsor8View = null;
    private ImageView sponsor9View = null;
    private ImageView sponsor10View = null;
    private LinearLayout mainLayout = null;
    /**
     * These are the card size in dp. computeScale and createPlayerSlot repeat the same 76 and 112
     * as literals, so they must be changed together.
     */
    private final int cardWidth = 76;
    private final int cardHeight = 112;
    private int topOffset = 0;

    /**
     * This is the row height in dp, set by computeScale and applied to each row in
     * addRowsToLayout.
     */
    private int rowHeight = 0;
    /**
     * Both stay null until computeScale succeeds; while they are null, needsScaling is false and
     * cards keep full size.
     */
    private Float scaleX = null;
    private Float scaleY = null;

    public FieldFormationFragment() {
        setArguments(new Bundle());
    }

    // Slot 0 goes to the goalkeeper row; the others fill the rows given by the formation's line sizes
    private void placeView(View playerView, int pos, String[] base) {
        try {
            int res;
            if(pos == 0) {
                res = 0;
                this.lines.get(res).add(playerView);
                return;
            }

            int accum = 0;

            for(res = 0; res < base.length; ++res) {
                accum += Integer.parseInt(base[res]);
                if(pos <= accum) {
                    this.lines.get(res + 1).add(playerView);
                    break;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Example on a 360dp-wide screen with offset 0 and "3-5-2": maxItems is 5 and there are 4
     * lines, so usableWidth is 340 and usableHeight is 468. rowHeight is 117 and availableW is
     * (340-32)/5 = 61. That gives ratioW 0.80 and ratioH 1.04, so both scales become 0.80. With
     * "4-4-2", availableW is 79, so both ratios exceed 1 and the scale is capped at 1.
     */
    private void computeScale(String[] rows) {
        try {
            int maxItems = this.maxValue(rows);
            int linesCount = this.lines.size();
            int usableWidth = DimensionUtils.getScreenWidthDp() - this.topOffset - 20;
            // The subtracted 4dp per gap and the 8dp per card gap below match the margins set in
            // addRowsToLayout.
            int usableHeight = 480 - (linesCount - 1) * 4;
            this.rowHeight = usableHeight / linesCount;
            int availableW = (usableWidth - (maxItems - 1) * 8) / maxItems;
            int availableH = usableHeight / linesCount;
            float ratioW = (float)availableW / 76.0F;
            float ratioH = (float)availableH / 112.0F;
            this.scaleX = Math.min(ratioW, ratioH);
            this.scaleX = Math.min(this.scaleX, 1.0F);
            this.scaleY = Math.min(ratioW, ratioH);
            this.scaleY = Math.min(this.scaleY, 1.0F);
        } catch (Exception e) {
        }

    }

    /**
     * The card keeps its full 76x112dp size and is only scaled visually around its centre. The
     * wrapper is sized to the scaled size, rounded up, so the row reserves only the shrunken
     * space. For example, at a scale of 0.8 the wrapper is 61x90dp.
     */
    private View createPlayerSlot(int index) {
        PlayerView player = new PlayerView(this.getContext());
        player.setCardElevation(0.0F);
        player.setMaxCardElevation(0.0F);
        player.setUseCompatPadding(false);
        player.setContentPadding(0, 0, 0, 0);
        player.setCardBackgroundColor(Color.TRANSPARENT);
        // The tag holds the slot index as a string.
        player.setTag(String.valueOf(index));
        // The callback must be set already; setFormation checks for this before creating any slot.
        this.callback.onBind(player, index);
        FrameLayout wrapper = new FrameLayout(this.context);
        wrapper.setBackgroundColor(Color.TRANSPARENT);
        wrapper.setClipChildren(true);
        FrameLayout.LayoutParams newParams;
        if(this.needsScaling()) {
            player.setScaleX(this.scaleX);
            player.setScaleY(this.scaleY);
            float scaledWidth = 76.0F * this.scaleX;
            float scaledHeight = 112.0F * this.scaleY;
            newParams = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(76), DimensionUtils.dpToPx(112));
            newParams.gravity = Gravity.CENTER;
            player.setLayoutParams(newParams);
            wrapper.setLayoutParams(new LinearLayout.LayoutParams(DimensionUtils.dpToPx((int)Math.ceil((double)scaledWidth)), DimensionUtils.dpToPx((int)Math.ceil((double)scaledHeight))));
        } else {
            newParams = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(76), DimensionUtils.dpToPx(112));
            newParams.gravity = Gravity.CENTER;
            player.setLayoutParams(newParams);
            wrapper.setLayoutParams(new LinearLayout.LayoutParams(DimensionUtils.dpToPx(76), DimensionUtils.dpToPx(112)));
        }

        wrapper.addView(player);
        return wrapper;
    }

    private void addRowsToLayout() {
        try {
            if(this.lines.isEmpty()) {
                return;
            }

            for(int i = 0; i < this.lines.size(); ++i) {
                LinearLayout rowLayout = new LinearLayout(this.context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                rowLayout.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(this.rowHeight));
                // A 4dp bottom margin is added under every row except the last.
                if(i < this.lines.size() - 1) {
                    rowParams.setMargins(0, 0, 0, DimensionUtils.dpToPx(4));
                }

                rowLayout.setLayoutParams(rowParams);

                for(int j = 0; j < this.lines.get(i).size(); ++j) {
                    View view = this.lines.get(i).get(j);
                    // Every card except the last in its row gets an 8dp right gap. The cast relies
                    // on the wrapper's LinearLayout params set in createPlayerSlot.
                    if(j < this.lines.get(i).size() - 1) {
                        LinearLayout.LayoutParams gap = (LinearLayout.LayoutParams)view.getLayoutParams();
                        gap.setMargins(0, 0, DimensionUtils.dpToPx(8), 0);
                        view.setLayoutParams(gap);
                    }

                    rowLayout.addView(view);
                }

                this.mainLayout.addView(rowLayout);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns 0 for a null or empty array. If a value cannot be parsed, it returns the largest
     * value found before that element.
     */
    private int maxValue(String[] array) {
        int max = 0;
        if(array != null) {
            try {
                if(array.length == 0) {
                    return 0;
                }

                for(int i = 0; i < array.length; ++i) {
                    int v = Integer.parseInt(array[i]);
                    if(v > max) {
                        max = v;
                    }
                }
            } catch (Exception e) {
            }
        }

        return max;
    }

    private boolean needsScaling() {
        try {
            // The Float fields are unboxed for the comparison; a scale of exactly 1 means the
            // cards are drawn at full size.
            if(this.scaleX != null && this.scaleY != null && (this.scaleX != 1.0F || this.scaleY != 1.0F)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void setFormation(Context context, String formationCode) {
        try {
            if(this.callback != null && formationCode != null && !formationCode.isEmpty()) {
                this.context = context;
                this.formation = formationCode;
                // Old rows are removed, so calling this again replaces the formation instead of
                // stacking a second one.
                this.mainLayout.removeAllViews();
                this.lines.clear();
                // For "4-4-2" this gives three groups, so there are four rows counting the
                // goalkeeper.
                String[] base = this.formation.split("-");
                if(base != null && base.length > 0) {
                    List<View> goalkeeperRow = new ArrayList<>();
                    this.lines.add(goalkeeperRow);

                    int i;
                    for(i = 0; i < base.length; ++i) {
                        List<View> row = new ArrayList<>();
                        this.lines.add(row);
                    }

                    this.computeScale(base);

                    // The slot count is fixed at eleven: one goalkeeper plus ten outfield slots
                    // spread by the formation numbers.
                    for(i = 0; i < 11; ++i) {
                        View slot = this.createPlayerSlot(i);
                        this.placeView(slot, i, base);
                    }

                    // Each row is added left to right, so after the reversal the highest slot
                    // index in a row appears leftmost.
                    for(List<View> row : this.lines) {
                        Collections.reverse(row);
                    }

                    this.addRowsToLayout();
                }
            }
        } catch (Exception e) {
        }

    }

    public void setCallback(FieldFormationFragment.PlayerViewBinder binder) {
        this.callback = binder;
    }

    /**
     * The offset is in dp and is read only by computeScale, so it must be set before setFormation.
     */
    public void setTopOffset(int offset) {
        this.topOffset = offset;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        FrameLayout rootView = null;

        try {
            rootView = (FrameLayout)inflater.inflate(R.layout.fragment_field_formation, container, false);
            this.fieldBackground = (ImageView)rootView.findViewById(R.id.fieldBackground);
            this.mainLayout = (LinearLayout)rootView.findViewById(R.id.mainLinearLayout);
            this.sponsor1View = (ImageView)rootView.findViewById(R.id.sponsorImage1);
            this.sponsor2View = (ImageView)rootView.findViewById(R.id.sponsorImage2);
            this.sponsor3View = (ImageView)rootView.findViewById(R.id.sponsorImage3);
            this.sponsor4View = (ImageView)rootView.findViewById(R.id.sponsorImage4);
            this.sponsor5View = (ImageView)rootView.findViewById(R.id.sponsorImage5);
            this.sponsor6View = (ImageView)rootView.findViewById(R.id.sponsorImage6);
            this.sponsor7View = (ImageView)rootView.findViewById(R.id.sponsorImage7);
            this.sponsor8View = (ImageView)rootView.findViewById(R.id.sponsorImage8);
            this.sponsor9View = (ImageView)rootView.findViewById(R.id.sponsorImage9);
            this.sponsor10View = (ImageView)rootView.findViewById(R.id.sponsorImage10);
        } catch (Exception e) {
        }

        // The view is null if inflation fails.
        return rootView;
    }

    public interface PlayerViewBinder {
        void onBind(PlayerView playerView, int index);
    }
}
