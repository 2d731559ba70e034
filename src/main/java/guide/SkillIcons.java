/*
 * Maps a skill label to a drawable resource id. Spaces are removed and letters lower-cased before
 * the label is compared with a fixed set of names. A null, empty or unrecognised label gets the
 * generic icon.
 */
package guide;

import com.torverex.fantamaster.R;

public class SkillIcons
{
    public SkillIcons()
    {

    }

    /**
     * " Tiratore di Punizioni " becomes "tiratoredipunizioni" and, like "Punizioni", maps to the
     * free-kick icon. A typo such as "bommber" falls through to the generic icon.
     */
    public static int getSkillIcon(String skill)
    {
        int icon = R.drawable.guida_new_skill_generic;

        if (skill == null || skill.isEmpty())
            return icon;

        // Removing every space lets multi-word labels match their joined forms, such as "Gioco
        // Aereo" matching "giocoaereo".
        skill = skill.trim().replace(" ", "").toLowerCase();

        // A label made only of spaces, such as "   ", becomes empty here and returns the generic
        // icon.
        if (skill == null || skill.isEmpty())
            return icon;

        if (skill.equalsIgnoreCase("bomber"))
            icon = R.drawable.guida_new_skill_bomber;
        else if (skill.equalsIgnoreCase("scommessa"))
            icon = R.drawable.guida_new_skill_scommessa;
        else if (skill.equalsIgnoreCase("buonamediavoto"))
            icon = R.drawable.guida_new_skill_bmv;
        else if (skill.equalsIgnoreCase("tiratoredipunizioni")
                || skill.equalsIgnoreCase("punizioni"))
            icon = R.drawable.guida_new_skill_tiratore;
        else if (skill.equalsIgnoreCase("assistman"))
            icon = R.drawable.guida_new_skill_assistman;
        else if (skill.equalsIgnoreCase("validaalternativa"))
            icon = R.drawable.guida_new_skill_valida;
        else if (skill.equalsIgnoreCase("pararigori"))
            icon = R.drawable.guida_new_skill_para_rigori;
        else if (skill.equalsIgnoreCase("giocoaereo"))
            icon = R.drawable.guida_new_skill_gioco_aereo;
        else if (skill.equalsIgnoreCase("rigorista"))
            icon = R.drawable.guida_new_skill_rigorista;
        else if (skill.equalsIgnoreCase("rischioinfortuni"))
            icon = R.drawable.guida_new_skill_infortuni;
        else if (skill.equalsIgnoreCase("portainviolata"))
            icon = R.drawable.guida_new_skill_porta_inviolata;
        else if (skill.equalsIgnoreCase("cartellinofacile"))
            icon = R.drawable.guida_new_skill_cartellino;
        else if (skill.equalsIgnoreCase("costante"))
            icon = R.drawable.guida_new_skill_costante;
        else if (skill.equalsIgnoreCase("incostante"))
            icon = R.drawable.guida_new_skill_incostante;
        else if (skill.equalsIgnoreCase("titolarissimo"))
            icon = R.drawable.guida_new_skill_titolarissimo;
        else if (skill.equalsIgnoreCase("modificatore"))
            icon = R.drawable.guida_new_skill_modificatore;

        return icon;
    }
}
