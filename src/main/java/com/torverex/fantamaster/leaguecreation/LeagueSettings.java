/*
 * Mutable model for the league creation wizard in which each setting has a default. Setters for
 * the text and credit fields refresh a matching error flag from isFieldValid. isStepValid
 * re-checks one step's fields from their current values, not from those flags. The news-source
 * flags follow their own rules: enabling defaults resets the selection, while picking extra
 * sources or custom mode turns defaults off. getRules and getSources turn the mode and source
 * flags into strings.
 */
package com.torverex.fantamaster.leaguecreation;

import java.util.ArrayList;
import java.util.List;

public class LeagueSettings {

    public enum AgeRange {
        all(""), value18("18"), value1825("25"), value2535("35"), value35("50");

        private final String value;

        AgeRange(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Labels come from the stored string, not from the constant name: value35 holds "50" and
         * is shown as "> 35". Each of the five values has a case, so the final empty string is
         * reached only by a value without one.
         */
        public String getName() {
            switch(getValue()) {
                case "":
                    return "Qualsiasi";
                case "18":
                    return "< 18";
                case "25":
                    return "18-25";
                case "35":
                    return "25-35";
                case "50":
                    return "> 35";
            }
            return "";
        }

    }

    public enum LeagueField {
        /**
         * Only leagueName, teamName and credits have a rule in isFieldValid; every other field
         * counts as valid.
         */
        leagueName, teamName, startDay, credits, password, notes
    }

    private String leagueName = null;
    public String getLeagueName() { return leagueName; }
    /**
     * The *Error flags store the negation of isFieldValid, and only the setters refresh them.
     * Before the first set they read false whatever the field holds.
     */
    public void setLeagueName(String value) { leagueName = value; leagueNameError = ! isFieldValid(LeagueField.leagueName); }

    private String notes = null;
    public String getNotes() { return notes; }
    public void setNotes(String value) { notes = value; notesError = ! isFieldValid(LeagueField.notes); }

    private String teamName = null;
    public String getTeamName() { return teamName; }
    public void setTeamName(String value) { teamName = value; teamNameError = ! isFieldValid(LeagueField.teamName); }

    private int substitutionsLimit = 3;
    public int getSubstitutionsLimit() { return substitutionsLimit; }
    public void setSubstitutionsLimit(int value) { substitutionsLimit = value; }

    private int swapsLimit = 3;
    public int getSwapsLimit() { return swapsLimit; }
    public void setSwapsLimit(int value) { swapsLimit = value; }

    private boolean classicAssists = false;
    public boolean isClassicAssists() { return classicAssists; }
    public void setClassicAssists(boolean value) { classicAssists = value; }

    private boolean publicLeague = false;
    public boolean isPublicLeague() { return publicLeague; }
    public void setPublicLeague(boolean value) { publicLeague = value; }

    private boolean approvalRequired = false;
    public boolean isApprovalRequired() { return approvalRequired; }
    public void setApprovalRequired(boolean value) { approvalRequired = value;
        // Requiring approval drops any password and clears its flag. Turning it off again does
        // not bring the old password back.
        if (value==true) {
            password = null;
            passwordError = false;
        }
    }

    private String password = null;
    public String getPassword() { return password; }
    public void setPassword(String value) { password = value; passwordError = ! isFieldValid(LeagueField.password); }

    private boolean passwordHidden = true;
    public boolean isPasswordHidden() { return passwordHidden; }
    public void setPasswordHidden(boolean value) { passwordHidden = value; }

    private int startDay = 1;
    public int getStartDay() { return startDay; }
    public void setStartDay(int value) { this.startDay = value; }

    private int participants = 4;
    public int getParticipants() { return participants; }
    public void setParticipants(int participants) { this.participants = participants; }


    private boolean fantamasterMode = true;
    public boolean isFantamasterMode() {
        return fantamasterMode;
    }
    /**
     * Turns the mode flag into the rules string: true gives "fantamaster" and false gives
     * "classic".
     */
    public String getRules() {
        return fantamasterMode ? "fantamaster" : "classic";
    }
    public void setFantamasterMode(boolean value) {
        fantamasterMode = value;
    }

    private boolean customSources = false;
    private boolean useDefaultSources = false;
    /**
     * By default only corriere is on, the same selection that applyDefaultSources restores.
     */
    private boolean useCorriere = true;
    private boolean useFantagazzetta = false;
    private boolean useGazzetta = false;
    private boolean useSocial = false;

    public boolean isUseSocial() {
        return useSocial;
    }

    public boolean isUseCorriere() {
        return useCorriere;
    }

    public boolean isUseFantagazzetta() {
        return useFantagazzetta;
    }

    public boolean isUseGazzetta() {
        return useGazzetta;
    }

    public boolean isUseDefaultSources() {
        return useDefaultSources;
    }

    public boolean isCustomSources() {
        return customSources;
    }

    private void applyDefaultSources() {
        // Acts only when defaults are switched on, turning custom mode off and leaving corriere as
        // the only source. Switching defaults off leaves the current sources unchanged.
        if (useDefaultSources) {
            customSources = false;
            useCorriere = true;
            useFantagazzetta = false;
            useGazzetta = false;
            useSocial = false;
        }
    }

    private void clearDefaultSources() {
        // Turning custom mode on clears defaults; turning it off leaves the defaults flag as it
        // was.
        if (customSources) {
            useDefaultSources = false;
        }
    }

    public void setUseDefaultSources(boolean value) {
        useDefaultSources = value;
        applyDefaultSources();
    }

    public void setCustomSources(boolean value) {
        customSources = value;
        clearDefaultSources();
    }

    public void setSources(boolean corriere, boolean gazzetta, boolean fantagazzetta, boolean social) {
        try {
            this.useCorriere = corriere;
            this.useGazzetta = gazzetta;
            this.useFantagazzetta = fantagazzetta;
            this.useSocial = social;
            // Only the three non-corriere sources clear the defaults flag, so corriere alone
            // leaves it set. customSources is not touched here.
            if (fantagazzetta == true || gazzetta == true || social == true) useDefaultSources = false;
        } catch (Exception e) {

        }
    }

    public String getSources() {

        List<String> sources = new ArrayList<>();

        // The output order is fixed and differs from the parameter order of setSources:
        // setSources(true, true, false, true) gives "corriere,gazzetta,social". With no source on,
        // the result is an empty string.
        if (useCorriere == true) sources.add("corriere");
        if (useFantagazzetta == true) sources.add("fantagazzetta");
        if (useGazzetta == true) sources.add("gazzetta");
        if (useSocial == true) sources.add("social");

        String sourcesString = String.join(",", sources);
        return sourcesString;
    }

    public AgeRange getAgeRange() {
        return ageRange;
    }

    private AgeRange ageRange = AgeRange.all;

    private String provinceCode = null;
    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        // provinceCode and provinceName are stored separately, with nothing keeping them
        // consistent.
        this.provinceCode = provinceCode;
    }

    private String provinceName = null;
    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setAgeRange(AgeRange ageRange) {
        this.ageRange = ageRange;
    }

    public Integer getCredits() {
        return credits;
    }

    public void setCredits(Integer credits) {
        this.credits = credits;
        // A null value is flagged as an error, since isFieldValid rejects null. 0 and 1000000 are
        // both accepted, but 1000001 is not.
        creditsError = !isFieldValid(LeagueField.credits);
    }

    /**
     * Boxed, so a null can be stored; creditsError and step 1 then report it.
     */
    private Integer credits = 500;


    // I flag *Error valgono true quando il campo NON supera la validazione
    private boolean leagueNameError = false;
    public boolean hasLeagueNameError() {
        return leagueNameError;
    }

    private boolean teamNameError = false;
    public boolean hasTeamNameError() {
        return teamNameError;
    }
    private boolean passwordError = false;
    private boolean notesError = false;
    private boolean creditsError = false;

    public boolean hasCreditsError() {
        return creditsError;
    }

    public boolean isStepValid(int step) {
        // Steps are numbered from 1. Step 2 and any number outside 1 to 3 always pass.
        if (step==1) return isStep1Valid();
        if (step==2) return isStep2Valid();
        if (step==3) return isStep3Valid();
        return true;
    }

    private boolean isStep1Valid() {
        if (isFieldValid(LeagueField.leagueName)==false) return false;
        if (isFieldValid(LeagueField.teamName)==false) return false;
        if (isFieldValid(LeagueField.credits)==false) return false;
        return true;
    }

    private boolean isStep2Valid() {
        return true;
    }

    private boolean isStep3Valid() {
        // isFieldValid has no rule for password or notes, so this step passes whatever they hold.
        if (isFieldValid(LeagueField.password)==false) return false;
        if (isFieldValid(LeagueField.notes)==false) return false;
        return true;
    }

    private boolean isFieldValid(LeagueField field) {
        if (field == LeagueField.leagueName) {
            // The value is trimmed first, so "  a " counts as one character and fails, while "ab"
            // passes. A null value fails as well.
            if (leagueName == null || leagueName.trim().length() < 2) return false;
        } else if (field == LeagueField.teamName) {
            if (teamName == null || teamName.trim().length() < 2) return false;
        } else if (field == LeagueField.credits) {
            if (credits == null ) return false;
            if (credits < 0) return false;
            if (credits > 1000000) return false;
        }
        return true;
    }

}
