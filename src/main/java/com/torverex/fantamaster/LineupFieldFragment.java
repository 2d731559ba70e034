/*
 * Lays out an eleven-slot football lineup on a FrameLayout, loads a shared formation table from a
 * JSON asset, and draws either a player card or an empty role card at pixel positions computed for
 * the chosen formation. The host supplies data and receives user actions through FieldListener:
 * refreshLineup asks it for the formation and for each slot's content, then rebuilds every card,
 * and refreshSlot redraws one. Cards are placed by top and left margins, and the same view array
 * is later hit-tested to resolve drops. A long press on a player card can start a drag. The
 * layout's drag listener turns drops from the field or the bench into swap and bench callbacks.
 * setFieldTint tints the pitch and loads sponsor bitmaps asynchronously, skipping updates once the
 * fragment is gone.
 */
package com.torverex.fantamaster;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.playersCompare.PlayerView;

import android.view.View.DragShadowBuilder;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineupFieldFragment extends Fragment {
    /**
     * Callbacks the hosting screen implements. Every position or slot argument is an index from 0
     * to 10 into the sorted slot array, where 0 is the goalkeeper and later indices follow role
     * order, then top, then left.
     */
    public interface FieldListener {
        boolean isEmptySlot(int position);

        void onEmptySlotClick(int slot);

        boolean isDragEnabled();

        boolean isInteractive();

        void bindPlayerView(PlayerView playerView, int position);

        void swapPlayers(int sourceIndex, int targetIndex);

        void onBenchDrop(int targetIndex, int benchIndex, String role);

        void onPlayerClick(int slot);

        String getFormation();

        void onPlayerLongClick(PlayerView view, int position);

        void moveDrag(float dY);

    }

    /**
     * Pixel placement of one card: top and left become the card's layout margins inside the
     * FrameLayout, and role is a one-letter code from P, D, C, T or A.
     */
    private class SlotPosition {
        public int top;
        public int left;
        public String role;
    }

    /**
     * Parsed once from formations.json and shared by every instance. It maps a formation name to
     * an array of rows, each row an array of role letters, and it stays null if loading failed.
     */
    private static JSONObject formations;
    private FieldListener listener;
    /**
     * Indexed like the listener positions. It is replaced on each successful refreshLineup and
     * read by refreshSlot, so a single-slot refresh reuses the last computed layout.
     */
    private SlotPosition[] slots = new SlotPosition[11];
    /**
     * Holds the card currently shown for each slot, parallel to slots. It is needed to remove old
     * cards before redrawing and to hit-test drop points against card bounds.
     */
    private View[] views = new View[11];
    /**
     * Index of the field player being dragged, set on ACTION_DRAG_STARTED and reset to -1 on
     * ACTION_DRAG_ENDED. It stays -1 during bench drags, because their local state is not a
     * PlayerView.
     */
    public int dragIndex = -1;
    // store references to UI images loaded from the fragment layout
    private ImageView fieldBackground = null;
    private ImageView sponsorImage1 = null;
    private ImageView sponsorImage2 = null;
    private ImageView sponsorImage3 = null;
    private ImageView sponsorImage4 = null;
    private ImageView sponsorImage5 = null;
    private ImageView sponsorImage6 = null;
    private ImageView sponsorImage7 = null;
    private ImageView sponsorImage8 = null;
    private ImageView sponsorImage9 = null;
    private ImageView sponsorImage10 = null;
    private ImageView leftImage = null;
    private ImageView rightImage = null;

    /**
     * The constructor and newInstance both attach an empty arguments Bundle, so getArguments
     * returns non-null whichever path created the fragment.
     */
    public LineupFieldFragment() {
        setArguments(new Bundle());
    }

    /**
     * The card's elevation, compat padding and content padding are zeroed and its background is
     * transparent, so its visible box is exactly the 76x112dp frame that buildFormation positions
     * and the drop handlers hit-test.
     */
    private PlayerView createPlayerView(ViewGroup container, SlotPosition slot) {
        PlayerView card = new PlayerView(getContext());
        card.setCardElevation(0f);
        card.setMaxCardElevation(0f);
        card.setUseCompatPadding(false);
        card.setContentPadding(0, 0, 0, 0);
        card.setCardBackgroundColor(Color.TRANSPARENT);

        // The 76x112dp size matches the cardWidth and cardHeight used in buildFormation, so row
        // centring and drop hit boxes line up with what is drawn.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(76), DimensionUtils.dpToPx(112));
        layoutParams.setMargins(slot.left, slot.top, 0, 0);
        card.setLayoutParams(layoutParams);
        return card;
    }

    /**
     * Produces the sorted array of eleven slot positions. The goalkeeper sits in the top band, and
     * each formation row fills one further band, centred horizontally, with small per-role
     * vertical nudges. Unknown formation names fall back to the "4-4-2" entry. JSON errors
     * propagate to the caller.
     */
    private SlotPosition[] buildFormation(String formation) throws Exception {
        // Positions are computed from the whole screen width and system density, not from the
        // container's measured size. Cards therefore centre on the screen even before the view is
        // laid out.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int fieldWidth = displayMetrics.widthPixels;
        int cardWidth = Math.round(76 * displayMetrics.density);
        int cardHeight = Math.round(112 * displayMetrics.density);
        // The 472dp field height is split into four equal bands: goalkeeper, then three formation
        // rows. At density 2.0 that gives cardHeight 224 and sectionHeight round(944/4) = 236 px.
        int sectionHeight = Math.round(472 * displayMetrics.density / 4f);
        int spacing = DimensionUtils.dpToPx(8);
        List<SlotPosition> filledSlots = new ArrayList<>();

        //-----------------------------------   Goalkeeper   -------------------------------------
        SlotPosition gk = new SlotPosition();
        gk.role = "P";
        // Centres the card vertically in its band, then the goalkeeper drops a further 5dp. At
        // density 2.0: topMargin = (236-224)/2 = 6, so gk.top = 6 + 10 = 16. topMargin is reused
        // for every row below.
        int topMargin = (sectionHeight - cardHeight) / 2;
        gk.top = topMargin;
        gk.top += Math.round(5 * displayMetrics.density);

        // Example at 1080 px width and density 2.0: (1080 - 152) / 2 = 464, so the goalkeeper card
        // is horizontally centred.
        int leftMargin = (fieldWidth - cardWidth) / 2;
        gk.left = leftMargin;

        filledSlots.add(gk);

        //------------------------------------   Players   ---------------------------------------
        final List<String> roles = Arrays.asList("P", "D", "C", "T", "A");
        // Gives the expected role for row l: defenders, midfielders, attackers. A player's role is
        // compared with it through their positions in roles, which decides the midfield and attack
        // nudges.
        final List<String> defaultFormation = Arrays.asList("D", "C", "A");
        JSONArray levels;

        if (formations.has(formation)) {
            levels = formations.getJSONArray(formation);
        } else {
            levels = formations.getJSONArray("4-4-2");
            // fallback to default 4-4-2 if the formation is not found
        }

        for (int l = 0; l < levels.length(); l++) {
            JSONArray level = levels.getJSONArray(l);
            int levelSize = level.length();

            // the width of a row is given by the width of all players in the row + the spacing between them
            int rowWidth = levelSize * cardWidth + (levelSize - 1) * spacing;
            // calculate the left margin to center the row
            int levelLeftMargin = (fieldWidth - rowWidth) / 2;

            for (int p = 0; p < levelSize; p++) {
                String playerRole = level.getString(p);
                String slotRole = defaultFormation.get(l);
                int roleOrder = roles.indexOf(slotRole);
                int playerOrder = roles.indexOf(playerRole);

                int offset = 0;
                // players are placed differently depending on the row (the first and last players are shifted slightly)
                if (l == 0) {   //  DEFENDERS
                    // In the defence row only the two outer cards move down 4dp, which bows the
                    // line slightly.
                    if (p == 0 || p == levelSize-1)
                        offset = Math.round(4f * displayMetrics.density);
                } else if (l == 1) {    // MIDFIELDERS
                    // In midfield the outer cards move down 5dp, and so does any inner card whose
                    // role ranks after C in roles, such as a T or A placed in that row.
                    if (p == 0 || p == levelSize-1)
                        offset = Math.round(5f * displayMetrics.density);
                    else {
                        if (playerOrder > roleOrder)
                            offset = Math.round(5f * displayMetrics.density);
                    }
                } else if (l == 2) {    // ATTACKERS
                    // In the attack row a card whose role ranks before A, such as a T, moves up
                    // 5dp, towards the midfield.
                    if (playerOrder < roleOrder)
                        offset = Math.round(-5f * displayMetrics.density);
                }

                // player
                SlotPosition slot = new SlotPosition();
                slot.role = playerRole;
                // Row l sits in band l+1 below the goalkeeper band. Example for the first row at
                // density 2.0 with no offset: 0 + 1*236 + 6 = 242.
                slot.top = offset + (l+1) * sectionHeight + topMargin;
                // Cards step right by one card width plus spacing. With the earlier numbers, the
                // third card (p = 2) gets 212 + 304 + 32 = 548.
                slot.left = levelLeftMargin + (p * cardWidth) + (p * spacing);
                filledSlots.add(slot);
            }
        }

        // sort the filledSlots by role and then by top and then by left
        Collections.sort(filledSlots, new Comparator<SlotPosition>() {
            // Orders by position in roles, so the goalkeeper is index 0, then D, C, T and A, then
            // top to bottom, then left to right. Roles missing from the list get indexOf -1 and
            // sort first. The resulting order defines the slot indices the listener sees.
            @Override
            public int compare(SlotPosition o1, SlotPosition o2) {
                int first = roles.indexOf(o1.role);
                int second = roles.indexOf(o2.role);

                if (first > second) {
                    return 1;
                } else if (first < second) {
                    return -1;
                } else {
                    int firstTop = o1.top;
                    int secondTop = o2.top;
                    if (firstTop > secondTop) {
                        return 1;
                    } else if (firstTop < secondTop) {
                        return -1;
                    } else {
                        return Integer.valueOf(o1.left).compareTo(o2.left);
                    }
                }
            }
        });

        // put the filledSlots in the final array
        SlotPosition[] finalSlots = new SlotPosition[11];
        // Copies up to filledSlots.size() entries. Entries beyond the slots the formation produced
        // stay null in the eleven-entry array.
        for (int p=0; p<filledSlots.size(); p++) {
            finalSlots[p] = filledSlots.get(p);
        }

        return finalSlots;
    }

    /**
     * Static factory. It yields the same state as the no-argument constructor, an empty arguments
     * Bundle and no listener.
     */
    public static LineupFieldFragment newInstance() {
        LineupFieldFragment fragment = new LineupFieldFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * A null or empty centre URL returns at once, leaving images and click listeners as they were.
     * Otherwise the twelve sponsor views share one link handler, or none, and up to three bitmaps
     * load in the background. Any exception, including one from views not yet inflated, is
     * swallowed.
     */
    private void loadSponsorImages(String bottomCenterUrl, String bottomLeftUrl, String bottomRightUrl, String link) {
        try {
            if (bottomCenterUrl == null || bottomCenterUrl.length() == 0)
                return;

            if (link != null) {
                leftImage.setClickable(true);
                rightImage.setClickable(true);
                sponsorImage1.setClickable(true);
                sponsorImage2.setClickable(true);
                sponsorImage3.setClickable(true);
                sponsorImage4.setClickable(true);
                sponsorImage5.setClickable(true);
                sponsorImage6.setClickable(true);
                sponsorImage7.setClickable(true);
                sponsorImage8.setClickable(true);
                sponsorImage9.setClickable(true);
                sponsorImage10.setClickable(true);
                // One listener instance serves all twelve images. It opens the link with
                // ACTION_VIEW, and any failure, such as no app able to handle the URI, is ignored.
                View.OnClickListener imageClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intent);
                        } catch (Exception ignore) {}
                    }
                };
                leftImage.setOnClickListener(imageClickListener);
                rightImage.setOnClickListener(imageClickListener);
                sponsorImage1.setOnClickListener(imageClickListener);
                sponsorImage2.setOnClickListener(imageClickListener);
                sponsorImage3.setOnClickListener(imageClickListener);
                sponsorImage4.setOnClickListener(imageClickListener);
                sponsorImage5.setOnClickListener(imageClickListener);
                sponsorImage6.setOnClickListener(imageClickListener);
                sponsorImage7.setOnClickListener(imageClickListener);
                sponsorImage8.setOnClickListener(imageClickListener);
                sponsorImage9.setOnClickListener(imageClickListener);
                sponsorImage10.setOnClickListener(imageClickListener);

            } else {
                // With no link, the images are made non-clickable and their listeners cleared, so
                // a link set by an earlier call stops working.
                leftImage.setClickable(false);
                rightImage.setClickable(false);
                sponsorImage1.setClickable(false);
                sponsorImage2.setClickable(false);
                sponsorImage3.setClickable(false);
                sponsorImage4.setClickable(false);
                sponsorImage5.setClickable(false);
                sponsorImage6.setClickable(false);
                sponsorImage7.setClickable(false);
                sponsorImage8.setClickable(false);
                sponsorImage9.setClickable(false);
                sponsorImage10.setClickable(false);
                leftImage.setOnClickListener(null);
                rightImage.setOnClickListener(null);
                sponsorImage1.setOnClickListener(null);
                sponsorImage2.setOnClickListener(null);
                sponsorImage3.setOnClickListener(null);
                sponsorImage4.setOnClickListener(null);
                sponsorImage5.setOnClickListener(null);
                sponsorImage6.setOnClickListener(null);
                sponsorImage7.setOnClickListener(null);
                sponsorImage8.setOnClickListener(null);
                sponsorImage9.setOnClickListener(null);
                sponsorImage10.setOnClickListener(null);
            }

            // load the central image
            DisplayImageOptions imageOptions = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(true).build();
            ImageLoader.getInstance().loadImage(bottomCenterUrl, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    try {
                        // The load finishes asynchronously, possibly after the fragment was
                        // removed or its activity destroyed. These checks drop the result instead
                        // of touching detached views.
                        if (isRemoving() || getActivity() == null || isDetached() || !isAdded() || getView() == null) return;
                        if (getActivity().isDestroyed()) return;

                        // The centre bitmap always fills slots 1-4. Slots 5-7 and 8-10 get it only
                        // when the matching side URL is null, and otherwise they are cleared, so
                        // the side image is shown alone on that side.
                        sponsorImage1.setImageBitmap(bitmap);
                        sponsorImage2.setImageBitmap(bitmap);
                        sponsorImage3.setImageBitmap(bitmap);
                        sponsorImage4.setImageBitmap(bitmap);

                        if (bottomLeftUrl == null) {
                            sponsorImage5.setImageBitmap(bitmap);
                            sponsorImage6.setImageBitmap(bitmap);
                            sponsorImage7.setImageBitmap(bitmap);
                        } else {
                            sponsorImage5.setImageDrawable(null);
                            sponsorImage6.setImageDrawable(null);
                            sponsorImage7.setImageDrawable(null);
                        }

                        if (bottomRightUrl == null) {
                            sponsorImage8.setImageBitmap(bitmap);
                            sponsorImage9.setImageBitmap(bitmap);
                            sponsorImage10.setImageBitmap(bitmap);
                        } else {
                            sponsorImage8.setImageDrawable(null);
                            sponsorImage9.setImageDrawable(null);
                            sponsorImage10.setImageDrawable(null);
                        }
                    } catch (Exception ignore) {}
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }
            });

            if (bottomLeftUrl != null) {
                ImageLoader.getInstance().loadImage(bottomLeftUrl, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        try {
                            if (isRemoving() || getActivity() == null || isDetached() || !isAdded() || getView() == null) return;
                            if (getActivity().isDestroyed()) return;

                            leftImage.setImageBitmap(bitmap);
                            // When both side URLs are equal, whichever load finishes also fills
                            // the other side. Each side also gets its own callback, so the outcome
                            // is the same in either completion order.
                            if (bottomRightUrl != null && bottomLeftUrl.equals(bottomRightUrl))
                                rightImage.setImageBitmap(bitmap);
                        } catch (Exception ignore) {}
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }
                });
            } else
                leftImage.setImageDrawable(null);

            if (bottomRightUrl != null) {
                ImageLoader.getInstance().loadImage(bottomRightUrl, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        try {
                            if (isRemoving() || getActivity() == null || isDetached() || !isAdded() || getView() == null) return;
                            if (getActivity().isDestroyed()) return;

                            rightImage.setImageBitmap(bitmap);
                            if (bottomLeftUrl != null && bottomRightUrl.equals(bottomLeftUrl))
                                leftImage.setImageBitmap(bitmap);
                        } catch (Exception ignore) {}
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }
                });
            } else
                rightImage.setImageDrawable(null);

        } catch (Exception ignore) {}
    }

    /**
     * Normalises a colour code for Color.parseColor. For example, "1A2B3C" becomes "#1A2B3C", a
     * value already starting with "#" is only trimmed, and null or empty returns null.
     */
    private String toHexColor(String color) {
        if (color == null || color.isEmpty())
            return null;
        return color.startsWith("#") ? color.trim(): ("#" + color.trim());
    }

    /**
     * Returns false when formations is still null, since the resulting exception is caught.
     * refreshLineup relies on this to stop before building a layout.
     */
    public boolean hasFormation(String formation) {
        try {
            return formations.has(formation);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Must be set before refreshLineup or refreshSlot, both of which return immediately while it
     * is null.
     */
    public void setListener(FieldListener listener) {
        this.listener = listener;
    }

    /**
     * The return inside try still runs the finally block, so sponsor images load even when the
     * colour is missing or fails to parse. The tint needs onCreateView to have run first, or the
     * null background throws and the tint is skipped.
     */
    public void setFieldTint(String backgroundColor, String bottomCenterUrl, String bottomLeftUrl, String bottomRightUrl, String link) {
        try {
            String hexColor = toHexColor(backgroundColor);
            if (hexColor == null || hexColor.isEmpty()) return;
            fieldBackground.setImageTintList(ColorStateList.valueOf(Color.parseColor(hexColor)));
        } catch (Exception ignore) {
        } finally {
            // load the sponsor images in any case, also when the color could not be applied
            loadSponsorImages(bottomCenterUrl, bottomLeftUrl, bottomRightUrl, link);
        }
    }

    /**
     * Redraws only the card at position, using the slots from the last refreshLineup and the
     * listener's current answers. position must be 0 to 10. The new card is added last, so it
     * draws above the other cards.
     */
    public void refreshSlot(int position) {
        if (listener == null) return;
        FrameLayout container;
        // Only a FrameLayout root, as inflated in onCreateView, can host the margin-positioned
        // cards. Without a view, nothing happens.
        if (getView() instanceof FrameLayout) {
            container = (FrameLayout) getView();
        } else {
            container = null;
        }
        if (container == null) return;

        // remove the existing slot view
        View existingView = views[position];
        if (existingView != null) {
            try {
                container.removeView(existingView);
                views[position] = null;
            } catch (Exception ignore) {
            }
        }

        // create and add the appropriate view type
        View view;
        if (listener.isEmptySlot(position)) {
            view = createEmptyCard(container, slots[position]);
            // empty slot: allow empty-card click
            if (listener.isInteractive()) {
                view.setClickable(true);
                view.setFocusable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click listener captures position, and it checks listener again at
                        // click time because the listener can be replaced after the card is built.
                        if (listener != null) listener.onEmptySlotClick(position);
                    }
                });
            } else {
                view.setClickable(false);
                view.setFocusable(false);
                view.setOnClickListener(null);
            }
        } else {
            PlayerView playerView = createPlayerView(container, slots[position]);
            playerView.setPosition(position);
            listener.bindPlayerView(playerView, position);
            if (listener.isInteractive()) {
                playerView.setClickable(true);
                playerView.setFocusable(true);
                playerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onPlayerClick(position);
                    }
                });
            } else {
                playerView.setClickable(false);
                playerView.setFocusable(false);
                playerView.setOnClickListener(null);
            }
            // allow long-click only when drag is enabled
            if (listener.isDragEnabled()) {
                playerView.setLongClickable(true);
                playerView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) listener.onPlayerLongClick(playerView, position);
                        return true;
                    }
                });
            } else {
                playerView.setLongClickable(false);
                playerView.setOnLongClickListener(null);
            }
            // makeDraggable replaces the long-click listener set just above. Its listener still
            // calls onPlayerLongClick before starting the drag.
            if (listener != null && listener.isDragEnabled() && listener.isInteractive()) makeDraggable(playerView);
            view = playerView;
        }
        // The card must be recorded before it is added, so that later redraws can remove it and
        // drops can hit-test it.
        views[position] = view;
        container.addView(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the formation table once per process. The available() size is taken as the whole
        // asset and decoded as UTF-8. On any failure formations stays null and a later call tries
        // again.
        if (formations == null) {
            try {
                // load the formations assets file
                InputStream inputStream = getActivity().getAssets().open("formations.json");
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                String json = new String(buffer, "UTF-8");
                formations = new JSONObject(json);
            } catch (Exception ignore) {}
        }
    }

    /**
     * The root must stay a FrameLayout, because refreshLineup and refreshSlot check for that type
     * and position the cards through FrameLayout margins. All twelve sponsor views and the
     * background are cached here for setFieldTint.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_lineup_field, container, false);
        // find the field background and the sponsor images
        fieldBackground = layout.findViewById(R.id.fieldBackground);
        sponsorImage1 = layout.findViewById(R.id.sponsorImage1);
        sponsorImage2 = layout.findViewById(R.id.sponsorImage2);
        sponsorImage3 = layout.findViewById(R.id.sponsorImage3);
        sponsorImage4 = layout.findViewById(R.id.sponsorImage4);
        sponsorImage5 = layout.findViewById(R.id.sponsorImage5);
        sponsorImage6 = layout.findViewById(R.id.sponsorImage6);
        sponsorImage7 = layout.findViewById(R.id.sponsorImage7);
        sponsorImage8 = layout.findViewById(R.id.sponsorImage8);
        sponsorImage9 = layout.findViewById(R.id.sponsorImage9);
        sponsorImage10 = layout.findViewById(R.id.sponsorImage10);
        leftImage = layout.findViewById(R.id.leftImage);
        rightImage = layout.findViewById(R.id.rightImage);

        // player views are created later, once the listener provides the formation

        return layout;
    }

    /**
     * Rebuilds all eleven cards. Old cards are removed first, before the formation is checked, so
     * an unknown formation or a build failure leaves an empty field. The drag listener is attached
     * to the container only after a successful build.
     */
    public void refreshLineup() {
        if (listener == null) return;
        FrameLayout container;
        if (getView() instanceof FrameLayout) {
            container = (FrameLayout) getView();
        } else {
            container = null;
        }
        if (container == null) return;

        // clear existing views so they can be recreated
        for (int i = 0; i < views.length; i++) {
            View existing = views[i];
            if (existing != null) {
                try {
                    container.removeView(existing);
                    views[i] = null;
                } catch (Exception ignore) {
                }
            }
        }

        String formation = listener.getFormation();
        // A formation the table lacks stops here. Because of this, buildFormation's "4-4-2"
        // fallback is never reached from this path.
        if (formation == null || !hasFormation(formation)) return;
        try {
            slots = buildFormation(formation);
        } catch (Exception ignore) {
            return;
        }

        // The flags are read once, so every card built in this pass gets the same interactivity,
        // unlike refreshSlot, which asks the listener each time.
        boolean interactive = listener.isInteractive();
        boolean dragEnabled = listener.isDragEnabled();

        for (int index = 0; index < 11; index++) {
            View view;
            if (listener.isEmptySlot(index)) {
                view = createEmptyCard(container, slots[index]);
                // empty slots are clickable when interactive
                if (interactive) {
                    view.setClickable(true);
                    view.setFocusable(true);
                    // A per-iteration final copy, because the anonymous listener cannot capture
                    // the changing loop variable.
                    final int slotIndex = index;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) listener.onEmptySlotClick(slotIndex);
                        }
                    });
                } else {
                    view.setClickable(false);
                    view.setFocusable(false);
                    view.setOnClickListener(null);
                }
            } else {
                PlayerView playerView = createPlayerView(container, slots[index]);
                playerView.setPosition(index);
                // bind the player data
                listener.bindPlayerView(playerView, index);
                if (interactive) {
                    playerView.setClickable(true);
                    playerView.setFocusable(true);
                    final int slotIndex = index;
                    playerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) listener.onPlayerClick(slotIndex);
                        }
                    });
                } else {
                    playerView.setClickable(false);
                    playerView.setFocusable(false);
                    playerView.setOnClickListener(null);
                }
                // allow long-click only when drag is enabled
                if (dragEnabled) {
                    playerView.setLongClickable(true);
                    final int slotIndex = index;
                    playerView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (listener != null) listener.onPlayerLongClick(playerView, slotIndex);
                            return true;
                        }
                    });
                } else {
                    playerView.setLongClickable(false);
                    playerView.setOnLongClickListener(null);
                }
                if (dragEnabled && listener != null && listener.isInteractive()) makeDraggable(playerView);
                view = playerView;
            }
            views[index] = view;
            container.addView(view);
        }

        // set the drag listener for the whole layout
        container.setOnDragListener(dragListener);
    }

    /**
     * Inflates the placeholder for a slot with no player, labelled with the slot's upper-cased
     * role. handleFieldDrop and handleBenchDrop later read that label to learn which role the slot
     * accepts.
     */
    private View createEmptyCard(ViewGroup container, SlotPosition slot) {
        CardView card = (CardView) getLayoutInflater().inflate(R.layout.lineup_empty_card, container, false);
        TextView roleLabel = card.findViewById(R.id.emptyCardLabel);
        RoundedImageView plusBackground = card.findViewById(R.id.emptyCardPlusBackground);

        String role = slot.role.toUpperCase();
        roleLabel.setText(role);
        // Each of the five roles gets its own label drawable and plus-icon colour. Any other
        // letter keeps the layout's defaults.
        switch (role) {
            case "P":
                roleLabel.setBackgroundResource(R.drawable.empty_card_gk_background);
                plusBackground.setBackgroundResource(R.color.goalkeeper);
                break;
            case "D":
                roleLabel.setBackgroundResource(R.drawable.empty_card_df_background);
                plusBackground.setBackgroundResource(R.color.defender);
                break;
            case "C":
                roleLabel.setBackgroundResource(R.drawable.empty_card_md_background);
                plusBackground.setBackgroundResource(R.color.midfielder);
                break;
            case "T":
                roleLabel.setBackgroundResource(R.drawable.empty_card_pmk_background);
                plusBackground.setBackgroundResource(R.color.playmaker);
                break;
            case "A":
                roleLabel.setBackgroundResource(R.drawable.empty_card_att_background);
                plusBackground.setBackgroundResource(R.color.attacker);
                break;
        }

        // The same 76x112dp frame and margins as a player card, so empty and filled slots share
        // identical hit boxes.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(76), DimensionUtils.dpToPx(112));
        layoutParams.setMargins(slot.left, slot.top, 0, 0);
        card.setLayoutParams(layoutParams);
        return card;
    }

    //-------------------------------    Draggable code    ----------------------------------------

    // internal listener to start drags
    private void makeDraggable(PlayerView item) {
        try {
            item.setLongClickable(true);
            item.setOnLongClickListener(null);
            // The tag becomes the clip item text, and the cast to CharSequence in the handler
            // relies on it being a String.
            item.setTag("player view");
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onPlayerLongClick(item, item.getPosition());
                    ClipData.Item clipItem = new ClipData.Item((CharSequence)v.getTag());
                    // ClipDescription.toString includes the MIME types, so the "player" type here
                    // is what routes the drop to handleFieldDrop.
                    ClipData dragData = new ClipData(String.valueOf(item.getPosition()), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, "player"}, clipItem);

                    // Passing v as local state lets the drag listener find and hide the dragged
                    // card. The flags value 0 keeps the drag inside this app.
                    v.startDragAndDrop(dragData, new DragShadowBuilder(item), v, 0);
                    return true;
                }
            });
        } catch (Exception ignore) {
        }
    }

    // drag event listener
    private View.OnDragListener dragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (event.getLocalState() == null) return false;   // we are not supposed to receive this data

            // defines the View that is being dragged
            View draggedView = (View)event.getLocalState();
            if (draggedView == null) return false;

            switch (event.getAction()) {

                case DragEvent.ACTION_DRAG_STARTED:
                    // A drag without a text/plain clip is declined, and the system sends this
                    // listener no further events for it.
                    if (!event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return false;

                    if (event.getLocalState() instanceof PlayerView) {
                        dragIndex = ((PlayerView)event.getLocalState()).getPosition();
                    }
                    // Hides the source card so only the shadow is visible while dragging.
                    // ACTION_DRAG_ENDED shows it again.
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView.invalidate();

                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // notify the listener about the drag movement
                    if (listener != null) {
                        // Reports the top edge a card centred on the pointer would have, that is,
                        // pointer y minus half the 112dp card height.
                        float dY = event.getY()-DimensionUtils.dpToPx(112) / 2f;
                        listener.moveDrag(dY);
                    }
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    return true;
                case DragEvent.ACTION_DROP:
                    if (!event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return false;

                    // Subtracting and then adding back half the card size makes xCenter and
                    // yCenter equal to the drop point itself. Hit tests therefore test where the
                    // finger was released.
                    float x = event.getX() - DimensionUtils.dpToPx(76) / 2f;
                    float y = event.getY() - DimensionUtils.dpToPx(112) / 2f;

                    float xCenter = x + DimensionUtils.dpToPx(76) / 2f;
                    float yCenter = y + DimensionUtils.dpToPx(112) / 2f;

                    String clipDesc = event.getClipDescription().toString();
                    // if the dragged item comes from the bench
                    if (clipDesc.contains("bench")) {
                        if (listener == null) return false;
                        // read the bench index from the clip data
                        int playerIndex = parseDragPosition(event);
                        handleBenchDrop(xCenter, yCenter, playerIndex);
                    } else if (clipDesc.contains("player")) {
                        handleFieldDrop(xCenter, yCenter);
                    } else {
                        return false;
                    }

                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    // DRAG_ENDED arrives even when the drop missed or was refused, so the dragged
                    // card always becomes visible again and dragIndex is cleared.
                    draggedView.setVisibility(View.VISIBLE);
                    draggedView.invalidate();

                    dragIndex = -1;

                    return true;
            }
            return false;
        }
    };

    // parse drag clipdata position, return -1 on error
    private int parseDragPosition(DragEvent event) {
        int idx = -1;
        try {
            if (event == null || event.getClipData() == null)
                return -1;

            if (event.getClipData().getItemAt(0).getText() == null)
                return -1;
            idx = Integer.valueOf(event.getClipData().getItemAt(0).getText().toString().trim());
        } catch (Exception ignore) {

        }
        return idx;
    }

    // shared handling for FIELD drops (player -> player or empty slot)
    private void handleFieldDrop(float xCenter, float yCenter) {
        try {
            // A negative dragIndex means the drag did not start from a field card, so there is no
            // source slot.
            if (dragIndex < 0)
                return;
            PlayerView draggedPlayer = (PlayerView)views[dragIndex];
            for (int j = 0; j < views.length; j++) {
                if (dragIndex == j)
                    continue;

                View slotView = views[j];
                if (slotView instanceof PlayerView) {
                    PlayerView pv = (PlayerView)slotView;
                    float left = pv.getX();
                    float top = pv.getY();
                    float right = left + DimensionUtils.dpToPx(76);
                    float bottom = top + DimensionUtils.dpToPx(112);
                    // The box is half-open, so a point on the shared edge of two touching cards
                    // matches only the later one.
                    if (xCenter >= left && xCenter < right && yCenter >= top && yCenter < bottom) {
                        // check if the role is the same
                        String dropRole = pv.getRole();
                        String dragRole = draggedPlayer.getRole();
                        if (!dropRole.equalsIgnoreCase(dragRole)) {
                            return;
                        }
                        // field swap
                        if (listener != null) listener.swapPlayers(dragIndex, j);
                        return;
                    }
                } else if (slotView instanceof CardView) {
                    CardView cv = (CardView)slotView;
                    float left = cv.getX();
                    float top = cv.getY();
                    float right = left + DimensionUtils.dpToPx(76);
                    float bottom = top + DimensionUtils.dpToPx(112);
                    if (xCenter >= left && xCenter < right && yCenter >= top && yCenter < bottom) {
                        // check if the role is the same
                        if (!((TextView)cv.findViewById(R.id.emptyCardLabel)).getText().toString().equalsIgnoreCase(draggedPlayer.getRole())) {
                            return;
                        }
                        // drop center in empty card on field
                        if (listener != null) listener.swapPlayers(dragIndex, j);
                        return;
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    // shared handling for BENCH drops
    private void handleBenchDrop(float xCenter, float yCenter, int playerIndex) {
        // A negative index comes from parseDragPosition when the clip text was missing or not a
        // number.
        if (playerIndex < 0) return; // invalid drop data

        try {
            for (int j=0; j<views.length; j++) {
                View slotView = views[j];
                if (slotView instanceof PlayerView) {
                    PlayerView pv = (PlayerView)slotView;
                    float left = pv.getX();
                    float top = pv.getY();
                    float right = left + DimensionUtils.dpToPx(76);
                    float bottom = top + DimensionUtils.dpToPx(112);
                    if (xCenter >= left && xCenter < right && yCenter >= top && yCenter < bottom) {
                        String dropRole = pv.getRole();

                        // swap it with the subs
                        if (listener != null) listener.onBenchDrop(j, playerIndex, dropRole);
                        return;
                    }
                } else if (slotView instanceof CardView) {
                    CardView cv = (CardView)slotView;
                    float left = cv.getX();
                    float top = cv.getY();
                    float right = left + DimensionUtils.dpToPx(76);
                    float bottom = top + DimensionUtils.dpToPx(112);
                    if (xCenter >= left && xCenter < right && yCenter >= top && yCenter < bottom) {
                        TextView roleTextView = cv.findViewById(R.id.emptyCardLabel);
                        if (listener != null) listener.onBenchDrop(j, playerIndex, roleTextView.getText().toString());
                        return;
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

}
