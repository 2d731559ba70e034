package app.guide;

import java.util.HashSet;
import java.util.Set;

public class FilterDefaults {

    public int[] ratingRange = {1, 10};
    public int[] priceRange = {1, 5};
    public int[] goalkeeperRange = {1, 3};
    public int[] defenderRange = {1, 3};
    public int[] midfielderRange = {1, 3};
    public int[] forwardRange = {1, 5};
    public int[] teamRange = {1, 5};
    public int[] countRange = {1, 5};
    public Set<String> selectedPlayers = new HashSet<>();
    public Set<String> selectedTeams = new HashSet<>();
    public int shortlistSize = 2;
    public int ordering = 2;
    public int selection = 2;
    public String sortOrder = "Rating";

    /**
     * Replaces every field with a new array or set instead of clearing it in place, so code still
     * holding an earlier array or set keeps the old values. Keep these values equal to the
     * initializers above.
     */
    public void reset(){
        ratingRange = new int[]{1, 10};
        priceRange = new int[]{1, 5};
        goalkeeperRange = new int[]{1, 3};
        defenderRange = new int[]{1, 3};
        midfielderRange = new int[]{1, 3};
        forwardRange = new int[]{1, 5};
        teamRange = new int[]{1, 5};
        countRange = new int[]{1, 5};
        selectedPlayers = new HashSet<>();
        selectedTeams = new HashSet<>();
        shortlistSize = 2;
        ordering = 2;
        selection = 2;
        sortOrder = "Rating";
    }

}
