package com.torverex.fantamaster;

import androidx.core.content.ContextCompat;

/**
 * A tap on a field slot opens the picker of the players of that slot's role; a long tap empties
 * the slot. Slot 0 is the goalkeeper, then the formation's lines: defenders, midfielders (the
 * third of four lines is the playmakers') and attackers.
 */
class FieldPlayerClickListener implements FieldFragment.PlayerActionListener {
    final CreateTeamLineupActivity activity;

    FieldPlayerClickListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayerClick(int position) {
        activity.showPlayerPicker(roleOfSlot(activity.formation, position), position);
    }

    @Override
    public void onPlayerLongClick(int position) {
        if (position < 0 || position >= activity.starters.size() || activity.starters.get(position) == null)
            return;
        if (activity.starters.get(position).equals(activity.captain))
            activity.captain = null;
        activity.starters.set(position, null);
        activity.updateFieldFragment();
        activity.saveButton.setEnabled(false);
        activity.saveButton.setColorFilter(ContextCompat.getColor(activity, R.color.bluegrey));
    }

    static String roleOfSlot(String formation, int position) {
        if (position == 0)
            return "P";
        String[] lines = formation.split("-");
        int slot = 1;
        for (int line = 0; line < lines.length; line++) {
            slot += Integer.parseInt(lines[line].trim());
            if (position < slot) {
                if (line == 0)
                    return "D";
                if (line == lines.length - 1)
                    return "A";
                return lines.length == 4 && line == 2 ? "T" : "C";
            }
        }
        return null;
    }
}
