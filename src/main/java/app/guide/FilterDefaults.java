/*
 * Holds the guide's filter state as public mutable fields with fixed defaults, and reset() puts
 * every field back to them. MultiSelectAdapter and OrderAdapter read and write these fields
 * directly through a shared instance.
 */
package app.guide;

import java.util.HashSet;
import java.util.Set;

public class FilterDefaults {

    /**
     * Each range is a two-element array whose default runs from 1 to a per-filter upper value.
     */
    public int[] valueRange = {1, 10};
    public int[] regularRange = {1, 5};
    public int[] disciplineRange = {1, 3};
    public int[] reliabilityRange = {1, 3};
    public int[] injuriesRange = {1, 3};
    public int[] goalsRange = {1, 5};
    public int[] assistsRange = {1, 5};
    public int[] marksRange = {1, 5};
    public Set<String> selectedTeamNames = new HashSet<>();
    public Set<String> selectedSkills = new HashSet<>();
    public int penaltiesFilter = 2;
    public int kicksFilter = 2;
    public int cornersFilter = 2;
    public String sortOrder = "Rating";

    /**
     * Assigns fresh arrays and sets instead of clearing the old ones, so a caller still holding an
     * old set keeps its old contents. Code that reads through this object, as the adapters do,
     * sees the new values.
     */
    public void reset(){
        valueRange = new int[]{1, 10};
        regularRange = new int[]{1, 5};
        disciplineRange = new int[]{1, 3};
        reliabilityRange = new int[]{1, 3};
        injuriesRange = new int[]{1, 3};
        goalsRange = new int[]{1, 5};
        assistsRange = new int[]{1, 5};
        marksRange = new int[]{1, 5};
        selectedTeamNames = new HashSet<>();
        selectedSkills = new HashSet<>();
        penaltiesFilter = 2;
        kicksFilter = 2;
        cornersFilter = 2;
        sortOrder = "Rating";
    }

}
