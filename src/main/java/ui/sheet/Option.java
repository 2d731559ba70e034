/*
 * Holds one row for the bottom-sheet option lists: a shown label, a separate value, and a selected
 * flag that the list adapter flips in place.
 */
package ui.sheet;

public class Option {
    private String label;
    private String value;
    private boolean selected;

    public Option(String label, String value, boolean selected) {
        this.label = label;
        this.value = value;
        this.selected = selected;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
