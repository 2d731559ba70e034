/*
 * Checks that skill labels map to icon resources whatever their spaces or case, and that blank,
 * null or unknown labels get the generic icon.
 */
package guide;

import static org.junit.Assert.assertEquals;

import com.torverex.fantamaster.R;

import org.junit.Test;

public class SkillIconsTest {

    @Test
    public void labelsMatchWithoutSpacesOrCaseAndUnknownOnesGetTheGenericIcon() {
        // Spaces inside and around the label, and its letter case, do not stop the match.
        assertEquals(R.drawable.guida_new_skill_bmv, SkillIcons.getSkillIcon(" Buona Media Voto "));
        assertEquals(R.drawable.guida_new_skill_tiratore, SkillIcons.getSkillIcon("Punizioni"));
        // The short label and the long one map to the same icon.
        assertEquals(R.drawable.guida_new_skill_tiratore, SkillIcons.getSkillIcon("Tiratore di punizioni"));
        assertEquals(R.drawable.guida_new_skill_generic, SkillIcons.getSkillIcon("   "));
        assertEquals(R.drawable.guida_new_skill_generic, SkillIcons.getSkillIcon(null));
        assertEquals(R.drawable.guida_new_skill_generic, SkillIcons.getSkillIcon("Fantasista"));
    }
}
