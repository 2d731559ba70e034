package filter;

/**
 * The news feed's current filter: nothing (all news), one category with its id, or a team search.
 */
public class CategorySelection {
    private String selected;
    private int categoryId = -1;
    private boolean team;

    public void clear() {
        selected = null;
        categoryId = -1;
        team = false;
    }

    public boolean isAll() {
        return selected == null;
    }

    public String getSelected() {
        return selected;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isTeam() {
        return team;
    }

    public void select(String category, int categoryId) {
        this.selected = category;
        this.categoryId = categoryId;
        this.team = false;
    }

    public void selectTeam(String team) {
        this.selected = team;
        this.categoryId = -1;
        this.team = true;
    }
}
